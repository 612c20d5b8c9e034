/*
 * A scheduled callback that drives an OvalButton through a two-step press: kind 0 taps it and
 * schedules kind 1 after 130 ms, and any other kind marks it pressed and releases it.
 */
package app.board;

import com.solderio.global.LevelProgress;

import app.hint.OvalButton;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DelayedTask implements Function0 {

    public final int kind;
    public final OvalButton button;

    public DelayedTask(OvalButton button, int kind) {
        this.kind = kind;
        this.button = button;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // tap now, release shortly after
                OvalButton target = this.button;
                target.tap();
                // The 130 ms gap keeps the button shown as pressed before the follow-up release.
                LevelProgress.scheduleDelayed(130L, new DelayedTask(target, 1));
                return Unit.INSTANCE;
            }
            default: {
                OvalButton target = this.button;
                // pressed is forced true so the release ends the press begun by the tap.
                target.pressed = true;
                target.release();
                return Unit.INSTANCE;
            }
        }
    }
}
