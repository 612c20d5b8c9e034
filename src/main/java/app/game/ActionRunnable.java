/*
 * Adapts a Kotlin no-argument action to Runnable. Mode 0 catches and logs any failure instead of
 * throwing it. Any other mode lets exceptions reach the caller of run().
 */
package app.game;

import app.result.ResultLog;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable {
  public final Function0 action;
  public final int mode;

  public ActionRunnable(int mode, Function0 action) {
    this.mode = mode;
    this.action = action;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        Object result;
        // Mode 0 catches any Throwable, including Errors, and wraps it in a Result failure, so it
        // never escapes run(). ResultLog.getOrLog then receives Unit on success or the failure,
        // tagged "bg thread".
        try {
          this.action.invoke();
          result = Unit.INSTANCE;
        } catch (Throwable error) {
          result = new Result.Failure(error);
        }
        ResultLog.getOrLog(result, "bg thread");
        break;
      default:
        this.action.invoke();
        break;
    }
  }
}
