/*
 * Runs the wrapped action and returns Unit, dropping whatever the action returns. Every mode does
 * the same, so the mode does not change behaviour.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WrappedAction implements Function0 {
  public final Function0 action;
  public final int mode;
  public WrappedAction(int mode, Function0 action1) {
    this.mode = mode;
    this.action = action1;
  }

  @Override
  public final Object invoke() {
    switch (this.mode) {
      case 0:
        this.action.invoke();
        return Unit.INSTANCE;

      case 1:
        this.action.invoke();
        return Unit.INSTANCE;

      default:
        this.action.invoke();
        return Unit.INSTANCE;
    }
  }
}
