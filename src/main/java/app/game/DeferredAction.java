/*
 * Schedules animation work for a LevelSession on a TaskHolder in two stages chosen by kind. Kind 0
 * schedules a PuzzleAction of kind 0 with code 2. Any other kind schedules a new kind-0
 * DeferredAction with code 1, and that action schedules the PuzzleAction when it is invoked.
 */
package app.game;

import app.runtime.TaskHolder;
import com.solderio.global.LevelSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Function0 {
    public final int kind;
    public final TaskHolder taskHolder;
    public final LevelSession levelSession;

    public DeferredAction(TaskHolder taskHolder, LevelSession levelSession, int n) {
        this.kind = n;
        this.taskHolder = taskHolder;
        this.levelSession = levelSession;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                PuzzleAction taskPool = new PuzzleAction(this.levelSession, 0);
                this.taskHolder.scheduleAnimation(2, taskPool);
                return Unit.INSTANCE;
            }
            default: {
                DeferredAction taskPool = new DeferredAction(this.taskHolder, this.levelSession, 0);
                this.taskHolder.scheduleAnimation(1, taskPool);
                return Unit.INSTANCE;
            }
        }
    }
}
