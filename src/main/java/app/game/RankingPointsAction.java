/*
 * Runs one of two ranking follow-ups for a session. Mode 0 reloads the level's stats if either
 * cache lacks an entry and logs that second attempt. Any other mode stores count in app data as
 * the last ranking points written.
 */
package app.game;

import com.solderio.global.LevelSession;
import java.util.LinkedHashMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RankingPointsAction implements Function0 {
  public final LevelSession game;
  public final int count;
  public final int mode;

  public RankingPointsAction(LevelSession levelSession, int count, int mode) {
    this.mode = mode;
    this.game = levelSession;
    this.count = count;
  }

  @Override
  public final Object invoke() {
    switch (this.mode) {
      case 0:
        // retry loading stats if not yet cached
        LinkedHashMap completeStats = RankManager.completeStats;
        LevelSession targetGame = this.game;
        // Both completeStats and timeStats need a non-null entry under the loaded level name. A
        // missing entry in either map triggers the reload.
        if (completeStats.get(targetGame.getLoadedLevelName()) == null
                || RankManager.timeStats.get(targetGame.getLoadedLevelName()) == null) {
            String event = "medals_second_load_attempt";
            MainGameActivityHelper.eventLogger.logEvent(event);
            // count is passed on reduced by one, e.g. 3 becomes 2, so every retry gives loadStats
            // a smaller count.
            RankManager.loadStats(targetGame, this.count - 1);
        }
        break;
      default:
        LevelSession session = this.game;
        session.host.getAppData().setLastRankingPointsWritten(this.count);
        break;
    }
    return Unit.INSTANCE;
  }
}
