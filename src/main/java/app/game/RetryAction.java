/*
 * A deferred hook that calls cancelDelayed on its tracker. That call either stops the stream or
 * schedules another RetryAction, and both modes behave the same way.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RetryAction implements Function0 {
  public final PositionTracker timer;
  public final int mode;

  public RetryAction(PositionTracker positionTracker, int mode) {
    this.mode = mode;
    this.timer = positionTracker;
  }

  @Override
  public final Object invoke() {
    switch (this.mode) {
      case 0:
        this.timer.cancelDelayed();
        return Unit.INSTANCE;

      default:
        this.timer.cancelDelayed();
        return Unit.INSTANCE;
    }
  }
}
