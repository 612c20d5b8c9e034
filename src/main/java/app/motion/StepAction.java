/*
 * Each stage creates a fresh StepAction for the next, so an instance's step never changes. Any
 * step other than 0 and 1 sets the UI controls to null, so stage 2 also clears controls that
 * something else set during the 2000 ms wait.
 */
package app.motion;

import com.solderio.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.hint.TextEffects;

import com.solderio.global.LevelProgress;

public final class StepAction implements Function0 {
    public final int step;
    public final Simulator simulator;

    public StepAction(Simulator simulator, int i) {
        this.step = i;
        this.simulator = simulator;
    }

    // Step 0 waits for idle, step 1 shows the message and schedules step 2, which clears it.
    @Override
    public final Object invoke() {
        switch (this.step) {
            case 0:
                this.simulator.getGame().runWhenIdle(new StepAction(this.simulator, 1));
                return Unit.INSTANCE;
            case 1:
                this.simulator.getGame().setUiControls(TextEffects.createButton(this.simulator.getGame(), R.string.step_message, 0.0f, 0.06f, 22));
                LevelProgress.scheduleDelayed(2000L, new StepAction(this.simulator, 2));
                return Unit.INSTANCE;
            default:
                this.simulator.getGame().setUiControls(null);
                return Unit.INSTANCE;
        }
    }
}
