package app.game;

import com.solderio.global.LevelSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The help's run (HelpFlow.startHelp, posted 300 ms after the player's placed pieces were saved):
 * kind 0 starts the session's run with those pieces, then hands on to the next help step.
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
        this.session.startRun();
        this.step.invoke();
        return Unit.INSTANCE;
    }
}
