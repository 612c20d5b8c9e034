/*
 * Works out once, in the constructor, how many points a player can still earn on a named level,
 * and builds a subtitle widget that shows the figure. The constructor first reads the level's
 * score, saved context and level data from the game context's world list. It then derives the
 * current and already-earned points and, from them, the remaining points. The label is built from
 * those, and the widget from the label, so these steps must keep this order. Every result is a
 * final field and the getters only return it.
 */
package app.game;

import com.solderio.R;
import app.hint.ButtonWidget;
import app.hint.TextEffects;
import app.imagecache.DiskImageCache;
import app.imagecache.LevelList;
import app.imagecache.LevelMeta;
import app.util.SupportUtils;
import com.solderio.global.AppData;
import com.solderio.global.GameUtils;
import com.solderio.global.LevelSession;
import world.PhysParam;

public final class LevelProgress {
    public final int currentPoints;
    public final DiskImageCache levelData;
    public final AppData.LevelContext levelContext;
    public final String label;
    public final boolean reachedCurrent;
    public final int remainingPoints;
    public final ButtonWidget widget;
    public final int totalPoints;

    public LevelProgress(MainGameActivityHelper gameContext, String str) {
        LevelList levelList = gameContext.worldList;
        if (levelList == null) {
            levelList = null;
        }
        this.totalPoints = levelList.getLevelScore(str);
        this.levelContext = gameContext.getAppData().forLevel(str);
        LevelList levelList2 = gameContext.worldList;
        if (levelList2 == null) {
            levelList2 = null;
        }
        this.levelData = levelList2.findLevelByName(str);
        LevelList levelList3 = gameContext.worldList;
        if (levelList3 == null) {
            levelList3 = null;
        }
        int iComputePenalty = levelList3.computePenalty(levelData);
        // Points already earned: the full total once the level is passed, the penalty value when
        // only a special pass exists, otherwise 0.
        int i = this.levelContext.isPassed() ? this.totalPoints : com.solderio.global.LevelProgress.hasSpecialPass(this.levelContext) ? iComputePenalty : 0;
        // When PhysParam.isFreezeEnabled reports enabled, the full total is on offer; otherwise
        // the penalty value is.
        this.currentPoints = PhysParam.isFreezeEnabled.isEnabled() ? this.totalPoints : iComputePenalty;
        LevelMeta levelMeta = levelData.source;
        if (SupportUtils.isOneScale(levelMeta)) {
            LevelList levelList5 = gameContext.worldList;
            remainingPoints = (levelList5 != null ? levelList5 : null).computeReward(levelData);
        } else {
            // Remaining points are current minus earned, floored at 0; for example, current 80 and
            // earned 100 give 0.
            int i2 = this.currentPoints - i;
            if (i2 < 0) {
                i2 = 0;
            }
            this.remainingPoints = i2;
        }
        int i3 = this.currentPoints;
        this.reachedCurrent = i3 == i;
        // The percentage suffix appears only when something remains, the remainder equals the
        // penalty value and that value differs from the total. A missing shakingAwardFrac defaults
        // to 0.3, shown as " ( 30% )".
        String strH = remainingPoints > 0 && remainingPoints == iComputePenalty && iComputePenalty != this.totalPoints ? " ( " + (int) ((levelMeta.shakingAwardFrac != null ? levelMeta.shakingAwardFrac.floatValue() : 0.3f) * 100) + "% )" : "";
        this.label = remainingPoints == 0 && gameContext.isLocaleSupported() ? GameUtils.getString2(R.string.no_points_left) : GameUtils.getFormattedString(R.string.points_label) + ": " + remainingPoints + strH;
        LevelSession levelSession = gameContext.gameStore;
        this.widget = TextEffects.createSubtitle(levelSession != null ? levelSession : null, this.label, 0.18f, 0.05f, 18);
    }

    public final int getRemainingPoints() {
        return this.remainingPoints;
    }

    public final ButtonWidget getWidget() {
        return this.widget;
    }

    public final int getTotalPoints() {
        return this.totalPoints;
    }

    public final boolean isReachedCurrent() {
        return this.reachedCurrent;
    }

}
