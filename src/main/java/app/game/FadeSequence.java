/*
 * Runs a timed chain of overlay fades that ends by clearing the current level and scheduling an
 * OkButton action. Each step does its work and then schedules a new FadeSequence for the next
 * step, so the chain advances only through the helper's scheduler and the screen's runLater. Steps
 * 0 to 3 start and finish the two overlays. The three-argument constructor builds the final step,
 * which any step outside 0 to 3 also reaches.
 */
package app.game;

import com.solderio.global.GameScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.board.TimerState;

public final class FadeSequence implements Function0 {
    public final int step;
    public final GameScreen sequencer;
    public final MainGameActivityHelper state;
    public final OkButton next;

    public FadeSequence(MainGameActivityHelper gameContext, GameScreen screen, OkButton okButton) {
        this.step = 4;
        this.state = gameContext;
        this.sequencer = screen;
        this.next = okButton;
    }

    public FadeSequence(GameScreen screen, MainGameActivityHelper gameContext, OkButton okButton, int step) {
        this.step = step;
        this.sequencer = screen;
        this.state = gameContext;
        this.next = okButton;
    }

    @Override
    public final Object invoke() {
        switch (this.step) {
            case 0:

                GameScreen screen = this.sequencer;
                screen.firstOverlay.start();
                MainGameActivityHelper gameContext = this.state;
                // Steps 0, 1 and 2 wait 500, 2000 and 500 ms in turn. Step 3 therefore fires 3000
                // ms after step 0, when the second overlay has run for 500 ms.
                gameContext.schedule(500L, new FadeSequence(screen, gameContext, this.next, 1));
                return Unit.INSTANCE;
            case 1:

                GameScreen screen2 = this.sequencer;
                screen2.firstOverlay.finish();
                MainGameActivityHelper gameContext2 = this.state;
                gameContext2.schedule(2000L, new FadeSequence(screen2, gameContext2, this.next, 2));
                return Unit.INSTANCE;
            case 2:

                GameScreen screen3 = this.sequencer;
                screen3.secondOverlay.start();
                MainGameActivityHelper gameContext3 = this.state;
                gameContext3.schedule(500L, new FadeSequence(screen3, gameContext3, this.next, 3));
                return Unit.INSTANCE;
            case 3:

                GameScreen screen4 = this.sequencer;
                // The second overlay is switched off directly rather than finished. The final step
                // goes to runLater instead of a timed delay.
                screen4.secondOverlay.active = false;
                screen4.runLater(new FadeSequence(this.state, screen4, this.next));
                return Unit.INSTANCE;
            default:

                MainGameActivityHelper gameContext4 = this.state;
                TimerState timerState = gameContext4.timer;
                // A missing timer is skipped. When a timer is present, it is locked before the
                // level is cleared.
                if (timerState != null) timerState.locked = true;
                GameScreen screen5 = this.sequencer;
                screen5.setActiveLevel(null);
                screen5.getSettings().setSavedLevel(null);
                // The OkButton action follows 700 ms after the level and saved level are cleared.
                gameContext4.schedule(700L, new OkButton(2, gameContext4, this.next));
                return Unit.INSTANCE;
        }
    }
}
