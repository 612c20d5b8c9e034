package app.game;

import com.solderio.global.LevelSession;

import app.hint.AnimatedItem;
import app.util3.Helpers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResumeAction implements Function1 {
    public final boolean silent;
    public final long timestamp;
    public final LevelSession game;

    public ResumeAction(LevelSession screen, long timestamp, boolean silent) {
        this.game = screen;
        this.timestamp = timestamp;
        this.silent = silent;
    }

    /**
     * The shake controls must be rebuilt before they are scheduled, so the delay applies to the
     * new ones. Help shows only when not silent.
     */
    @Override
    public final Object invoke(Object obj) {
        // Any argument that is not a HUD item fails here with ClassCastException.
        AnimatedItem event = (AnimatedItem) obj;
        LevelSession screen = this.game;
        screen.setUiControls(null);
        screen.hudItems = Helpers.buildShakeLayout(screen, false);
        screen.lastStartMs = System.currentTimeMillis();
        Helpers.scheduleAll(screen.hudItems, this.timestamp);
        if (!this.silent) {
            HelpFlow.updateHelpPrompts(event.getGame());
        }
        return Unit.INSTANCE;
    }
}
