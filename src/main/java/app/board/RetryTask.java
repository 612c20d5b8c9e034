/*
 * Delayed callback that re-runs BoardController.scheduleSnap with the attempt id captured when it
 * was scheduled, so it takes effect only if no newer drag has started. Both mode values make the
 * same call.
 */
package app.board;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RetryTask implements Function0 {
    public final int mode;
    public final BoardController owner;
    public final int attempt;

    public RetryTask(BoardController owner, int attempt, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.attempt = attempt;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.owner.scheduleSnap(this.attempt);
                return Unit.INSTANCE;
            default:
                this.owner.scheduleSnap(this.attempt);
                return Unit.INSTANCE;
        }
    }
}
