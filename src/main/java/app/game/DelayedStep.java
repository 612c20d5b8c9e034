package app.game;

import com.solderio.global.LevelSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The help's run (HelpFlow.advanceHelpPage, posted 300 ms after the placed pieces were saved):
 * kind 0 starts the session's run with those pieces; the run's outcome hands on to the next help
 * step (HelpFlow.startHelpRun).
 */
public final class DelayedStep implements Function0 {
    public final LevelSession session;
    public final MainGameActivityHelper game;
    public final Function0 step;
    public final int kind;

    public DelayedStep(LevelSession session, MainGameActivityHelper game, Function0 step, int kind) {
        this.session = session;
        this.game = game;
        this.step = step;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        HelpFlow.startHelpRun(this.session, this.step);
        return Unit.INSTANCE;
    }
}
