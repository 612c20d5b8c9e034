/*
 * Back button of a running level. It shows during the level's time window when no HUD items are
 * open, and is highlighted once finished or while an active scene item exists. On update it either
 * passes the update to a nested back button or stops the run. Stopping records stopSimul in the
 * session's snapshot history after LevelSession.beforeStop.
 */
package com.solderio.global;

import app.board.SceneUtils;

import app.hint.AnimatedItem;
import app.hint.BackButton;
import app.hint.LayoutMath;

import java.util.Iterator;
import java.util.List;

public final class LevelBehaviour extends BackButton {
    public boolean finished;
    public final LevelSession levelView;

    public LevelBehaviour(LevelSession levelSession) {
        super(levelSession, 0.06f, 0.0f, 0.05f, true, null, false, false);
        this.levelView = levelSession;
    }

    @Override
    public final boolean canShow() {
        LevelSession levelSession = this.levelView;
        // Both conditions are needed; any open HUD item hides the button.
        return levelSession.isInTimeWindow() && levelSession.hudItems.isEmpty();
    }

    @Override
    public final boolean isHighlighted() {
        if (!this.finished) {
            LevelSession levelSession = this.levelView;
            // While not finished, highlighting depends only on findActiveItem, called with true,
            // finding an item.
            if (SceneUtils.findActiveItem(levelSession, true) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final float getHeightRatio() {
        return LayoutMath.computeRatio(this.levelView);
    }

    @Override
    public final void update() {
        List list = this.items;
        Object obj = null;
        if (list != null) {
            Iterator it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                if (((AnimatedItem) next) instanceof BackButton) {
                    obj = next;
                    break;
                }
            }
            // A nested back button handles the update first
            AnimatedItem animatedItem = (AnimatedItem) obj;
            if (animatedItem != null) {
                animatedItem.update();
                return;
            }
        }
        // Reached when items is null or holds no BackButton.
        LevelSession.beforeStop(this.levelView);
        this.levelView.snapshotHistory.add(SimulCommand.stopSimul);
    }
}
