/*
 * Runs one of two actions on the current level's overlay, chosen by kind. Kind 0 clears the
 * overlay only if it is still this target, so an overlay installed in the meantime is not removed.
 * Any other kind marks the HUD sorter dirty, updates it with the current session, and then
 * installs the target as the overlay.
 */
package app.board;

import app.render.DrawOrderSorter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SelectionToggle implements Function0 {

    public final int kind;
    public final OverlayState target;

    public SelectionToggle(OverlayState overlayState, int i) {
        this.kind = i;
        this.target = overlayState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                if (com.solderio.global.LevelProgress.currentLevelState().overlay == this.target) {
                    com.solderio.global.LevelProgress.currentLevelState().overlay = null;
                }
                return Unit.INSTANCE;
            default:
                DrawOrderSorter drawOrderSorter = com.solderio.global.LevelProgress.currentLevelState().hudState;
                com.solderio.global.LevelSession currentLevelState = com.solderio.global.LevelProgress.currentLevelState();
                drawOrderSorter.dirty = true;
                drawOrderSorter.update(currentLevelState);
                com.solderio.global.LevelProgress.currentLevelState().overlay = this.target;
                return Unit.INSTANCE;
        }
    }
}
