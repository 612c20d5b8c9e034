/*
 * Looks up two ranks for the session's level context. One uses the attempt count against
 * attemptsByKey and the other the seconds spent against timeByKey. The rank with the lower rank
 * number is passed to RankManager.applyRank together with both rule widgets.
 */
package app.game;

import app.hint.ButtonWidget;
import com.solderio.global.LevelSession;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Computes the ranks for attempts and for time and applies the chosen one.
 */
public final class RankingCheckAction implements Function0 {
    public final LevelSession game;
    public final Map attemptsByKey;
    public final Map timeByKey;
    public final ButtonWidget attemptsRule;
    public final ButtonWidget timeRule;

    public RankingCheckAction(LevelSession game, Map attemptsByKey, Map timeByKey, ButtonWidget attemptsRule, ButtonWidget timeRule) {
        this.game = game;
        this.attemptsByKey = attemptsByKey;
        this.timeByKey = timeByKey;
        this.attemptsRule = attemptsRule;
        this.timeRule = timeRule;
    }

    @Override
    public Object invoke() {
        RankResult completeRank = RankManager.computeRank(
            "complete", attemptsByKey, game.getLevelContext().getAttemptsNum());
        RankResult timeRank = RankManager.computeRank(
            "time", timeByKey, game.getLevelContext().getTimeSpentSec());

        RankResult finalRank;
        // If one rank is missing the other is used. finalRank is null only when both lookups
        // return null, and that null is still passed on to applyRank.
        if (completeRank == null || timeRank == null) {
            finalRank = completeRank == null ? timeRank : completeRank;
        } else if (completeRank.getRank() > timeRank.getRank()) {
            finalRank = timeRank;
        } else {
            finalRank = completeRank;
        }

        RankManager.applyRank(game, finalRank, attemptsRule, timeRule);
        return Unit.INSTANCE;
    }
}
