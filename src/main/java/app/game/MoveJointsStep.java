/*
 * Runs a three-step chain after joints are moved. Steps 0 and 1 each schedule the next step
 * through the task holder's animation scheduler. The final step resets help state and unlocks the
 * timer. It restarts the simulation only when nothing is selected and the level holds exactly
 * three objects; otherwise it logs, plays a tap sound and may send a rate-limited error report.
 */
package app.game;

import android.util.Log;

import com.solderio.global.LevelSession;
import com.solderio.global.GraphicsUtils;

import app.util2.ErrorLogger;
import app.runtime.TaskHolder;
import app.render.JointRenderer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.board.TimerState;

import java.util.List;

public final class MoveJointsStep implements Function0 {
    public final int step;
    public final TaskHolder sounds;
    public final LevelSession game;
    public final LevelSession target;

    public MoveJointsStep(TaskHolder holder, LevelSession screen, LevelSession targetScreen, int step) {
        this.step = step;
        this.sounds = holder;
        this.game = screen;
        this.target = targetScreen;
    }

    public MoveJointsStep(LevelSession screen, TaskHolder holder, LevelSession targetScreen) {
        this.step = 2;
        this.game = screen;
        this.sounds = holder;
        this.target = targetScreen;
    }

    @Override
    public final Object invoke() {
        switch (this.step) {
            case 0:

                TaskHolder holder = this.sounds;
                // Step 0 passes 1 and step 1 passes 2 as the first scheduleAnimation argument. The
                // three-argument constructor builds the final step, which any step other than 0 or
                // 1 also runs.
                holder.scheduleAnimation(1, new MoveJointsStep(holder, this.game, this.target, 1));
                return Unit.INSTANCE;
            case 1:

                TaskHolder holder2 = this.sounds;
                holder2.scheduleAnimation(2, new MoveJointsStep(this.game, holder2, this.target));
                return Unit.INSTANCE;
            default:

                HelpFlow.resetHelpState(this.target);
                LevelSession screen = this.game;
                TimerState timerState = screen.host.timer;
                if (timerState != null) timerState.locked = false;

                // For example, with one object selected, or with two or four level objects, the
                // else branch runs and the simulation is not started.
                if (screen.selectedObjects.isEmpty() && ((List) screen.levelObjects).size() == 3) {

                    screen.getSimulation().isPaused = false;
                    JointRenderer.resolveNailJoints(screen);

                    ((LevelSession) this.sounds.primary).removedObjects.clear();
                    screen.getSimulation().start();
                } else {
                    Log.e("SOLDERIO", "invalid obj after joints moved", (Throwable) null);

                    SoundManager soundManager = MainGameActivityHelper.sharedHelper;
                    if (soundManager != null) {
                        // playTapSound(true) plays only when sound is enabled and the helper's
                        // tapFeedback is on.
                        soundManager.playTapSound(true);
                    }
                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    // report at most once every 10 seconds
                    if (analytics != null && GraphicsUtils.isExpired(analytics.sessionTime, 10000L)) {
                        // The timestamp is set before reporting, so the next window starts even if
                        // the report itself fails.
                        analytics.sessionTime = System.currentTimeMillis();
                        ErrorLogger.report("invalid obj after joints moved", (Throwable) null, analytics, "phys_error");
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
