package app.board;

import functions.Producer;
import lang.Unit;

/**
 * A delayed task that stops motion only if the owner's gestureId still equals the id captured at
 * scheduling. A timeout left over from an earlier gesture does nothing.
 */
public final class TimeoutTask implements Producer {
    public final Body owner;
    public final long expectedId;
    public final TouchModeHandler target;

    public TimeoutTask(Body owner, long expectedId, TouchModeHandler target) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Body particle = this.owner;
        if (particle.gestureId == this.expectedId) {
            this.target.stopMotion();
        }
        return Unit.INSTANCE;
    }
}
