/*
 * A pressable target that, once pressed, releases by handing the session's active item to a
 * DelayedTask scheduled 10 ms later. It accepts hits only if 300 ms have passed since the timer's
 * last action and an active item exists.
 */
package app.board;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelProgress;
import com.solderio.global.VPos;

import app.hint.OvalButton;
import app.hint.PressableBase;

public final class ButtonAction extends PressableBase {

    public final TimerState timer;
    public final GestureHandler2 handler;

    public ButtonAction(TimerState timer, GestureHandler2 handler) {
        this.timer = timer;
        this.handler = handler;
    }

    @Override
    public final void release() {
        if (this.pressed) {
            OvalButton active = SceneUtils.findActiveItem(this.timer.getSession(), false);
            if (active != null) {
                LevelProgress.scheduleDelayed(10L, new DelayedTask(active, 0));
            }
        }
    }

    @Override
    public final boolean hitTest(VPos point) {
        // Both conditions are checked on every hit test, so the target vanishes from hits once no
        // item is active.
        return GraphicsUtils.isExpired(this.timer.lastTime, 300L)
                && SceneUtils.findActiveItem(this.handler.game.getSession(), false) != null;
    }
}
