/*
 * Delayed callback that stops motion on its target only if the HoldSample's startTime still equals
 * the value captured when it was scheduled.
 */
package app.board;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TimeoutTask implements Function0 {
    public final HoldSample owner;
    public final long expectedId;
    public final TouchModeHandler target;

    public TimeoutTask(HoldSample owner, long expectedId, TouchModeHandler target) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        HoldSample particle = this.owner;
        // A changed startTime means a newer hold has begun, and the task then just returns Unit
        // without touching the target.
        if (particle.startTime == this.expectedId) {
            this.target.stopMotion();
        }
        return Unit.INSTANCE;
    }
}
