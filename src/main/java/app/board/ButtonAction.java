package app.board;

import com.solderio.global.Globals;
import com.solderio.global.Scheduler;
import com.solderio.global.ScreenPoint;

import widgets.Button;
import widgets.TouchTarget;

public final class ButtonAction extends TouchTarget {

    public final TimerState timer;
    public final GestureHandler2 handler;

    public ButtonAction(TimerState timer, GestureHandler2 handler) {
        this.timer = timer;
        this.handler = handler;
    }

    @Override
    public final void release() {
        // Only a pressed release starts the delayed tap-then-release on the active item.
        if (this.pressed) {
            Button active = ItemLookup.findActiveItem(this.timer.getSession(), false);
            if (active != null) {
                Scheduler.postDelayed(10L, new DelayedTask(active, 0));
            }
        }
    }

    @Override
    public final boolean contains(ScreenPoint point) {
        // The point is ignored. This target counts as hit whenever 300 ms have passed and an
        // active item exists.
        return Globals.hasElapsed(this.timer.lastTime, 300L)
                && ItemLookup.findActiveItem(this.handler.game.getSession(), false) != null;
    }
}
