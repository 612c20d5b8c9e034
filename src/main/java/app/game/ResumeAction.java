package app.game;

import com.solderio.global.GameScreen;

import events.Event;
import events.ResumeEvent;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import timing.Clocks;

public final class ResumeAction implements Function1 {
    public final boolean silent;
    public final long timestamp;
    public final GameScreen game;

    public ResumeAction(GameScreen screen, long timestamp, boolean silent) {
        this.game = screen;
        this.timestamp = timestamp;
        this.silent = silent;
    }

    /**
     * The clock must be recreated before setElapsed so the restored elapsed time applies to the
     * new clock. Help shows only when not silent.
     */
    @Override
    public final Object invoke(Object obj) {
        // Any argument that is not a ResumeEvent fails here with ClassCastException.
        Event event = (ResumeEvent) obj;
        GameScreen screen = this.game;
        screen.setPendingAction(null);
        screen.clock = Clocks.create(screen, false);
        screen.resumedAt = System.currentTimeMillis();
        Clocks.setElapsed(screen.clock, this.timestamp);
        if (!this.silent) {
            HelpFlow.showHelp(event.getTarget());
        }
        return Unit.INSTANCE;
    }
}
