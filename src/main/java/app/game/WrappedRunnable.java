/*
 * Adapts a StartupTask to Runnable so it can go through Handler.postDelayed, invoking it and
 * discarding its result; both kind branches make the same call.
 */
package app.game;

public final class WrappedRunnable implements Runnable {
    public final int kind;
    public final StartupTask task;

    public WrappedRunnable(StartupTask task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.task.invoke();
                return;
            default:
                this.task.invoke();
                return;
        }
    }
}
