/*
 * Runs the GuardedAction's invoke when executed as a Runnable; both branches of the kind switch
 * make the same call, so kind does not change the behavior.
 */
package app.game;

public final class InvokeRunnable implements Runnable {
    public final int kind;
    public final GuardedAction action;

    public InvokeRunnable(GuardedAction action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
