/*
 * Ranks a finished level run against other players' recorded results and turns a good rank into a
 * medal. Each stats map holds, per score, the number of players with it, and a lower score ranks
 * better. loadStats fetches from Firebase any map the level lacks. computeRank maps a score to
 * rank 1–3 or to no rank. awardOnce lets only the first qualifying result award, and applyRank
 * stores the rank, logs it and swaps the two stat labels for a fading medal.
 */
package app.game

import app.util2.CoreUtils
import com.solderio.R
import com.solderio.global.GameUtils
import com.solderio.global.IconResource
import com.solderio.global.LevelSession
import kotlin.jvm.internal.Ref
import app.game.SuccessForwarder as TaskListener
import com.google.firebase.database.FirebaseDatabase
import app.hint.ButtonWidget
import app.hint.TextEffects

object RankManager {

    /**
     * Attempts ("complete") maps by level name. While the entry is null, loadStats fetches it and
     * rankCompletion shows the run unranked.
     */
    @JvmField
    val completeStats = LinkedHashMap<String?, Map<Int, Int>?>()
    /**
     * Time maps by level name; rankCompletion ranks only when this map and completeStats both hold
     * the level.
     */
    @JvmField
    val timeStats = LinkedHashMap<String?, Map<Int, Int>?>()

    /**
     * rankCount counts players at or below score, and the branches run in order, so a low share
     * beats the exact-count cases. With {2:1, 6:15} and score 3, rankCount is 1 and the share is
     * 1/16 = 0.0625 ≤ 0.1, giving rank 1 with "7%". With {2:1, 6:7} the share is 0.125, so the
     * rankCount == 1 branch gives rank 2. A share above 0.3 with three or more players gives null.
     */
    @JvmStatic
    fun computeRank(key: String, stats: Map<Int, Int>, score: Int): RankResult? {
        val totalPlayers = stats.values.sum()

        val playersBelowScore = stats.filterKeys { it < score }.values
        playersBelowScore.sum()

        val playersAtOrBelowScore = stats.filterKeys { it <= score }.values
        val rankCount = playersAtOrBelowScore.sum()

        // With empty stats this is 0/0, a NaN Float rather than an exception; the totalPlayers ==
        // 0 branch is tested first.
        val percentageRank = rankCount.toFloat() / totalPlayers

        val (rank, reason) = when {
            totalPlayers == 0 -> 1 to GameUtils.getString2(R.string.rank_reason_hardest)
            // No recorded player scored at or below this run.
            rankCount == 0 -> 1 to GameUtils.getString2(R.string.rank_reason_first_complete)
            percentageRank <= 0.1 -> 1 to GameUtils.getFormattedString(R.string.rank_reason_percentile, percentText(percentageRank))
            rankCount == 1 -> 2 to GameUtils.getString2(R.string.rank_reason_one_before)
            percentageRank <= 0.2 -> 2 to GameUtils.getFormattedString(R.string.rank_reason_percentile, percentText(percentageRank))
            rankCount == 2 -> 3 to GameUtils.getString2(R.string.rank_reason_two_before)
            percentageRank <= 0.3 -> 3 to GameUtils.getFormattedString(R.string.rank_reason_percentile, percentText(percentageRank))
            else -> null to ""
        }

        // Only ranks 1–3 yield a result, which keeps the key ("complete" or "time").
        return rank?.let { RankResult(it, reason, key) }
    }

    fun percentText(percentage: Float): String {
        // Rounds up to a whole percent: 0.0625 → 6.25 → 7 → "7%".
        val ceiled = Math.ceil((percentage * 100).toDouble()).toFloat().toInt()
        return "$ceiled%"
    }

    /**
     * Called by each result callback that qualifies. The flag lets only the first call apply a
     * medal, and it compares both refs as they stand then, one possibly still null. On equal ranks
     * firstResult is used.
     */
    fun awardOnce(
        alreadyAwarded: Ref.BooleanRef,
        gameContext: LevelSession,
        firstResult: Ref.ObjectRef<RankResult?>,
        secondResult: Ref.ObjectRef<RankResult?>,
        firstStatLabel: ButtonWidget,
        secondStatLabel: ButtonWidget
    ) {
        if (!alreadyAwarded.element) {
            alreadyAwarded.element = true
            val first = firstResult.element
            val second = secondResult.element
            // The lower rank number is the better one
            val bestRank = when {
                first == null -> second
                second == null -> first
                first.rank > second.rank -> second
                else -> first
            }
            applyRank(gameContext, bestRank, firstStatLabel, secondStatLabel)
        }
    }

    /**
     * Reads the level's node for key once with DatabaseReference.get and passes the result through
     * TaskListener and ResultCallback to callback; no failure listener is added.
     */
    fun fetchStats(gameContext: LevelSession, key: String, callback: (Any?) -> Any?) {
        FirebaseDatabase.getInstance()
            .at(LevelHelper.buildStateKey(gameContext.host, key, gameContext.levelId(), null, 8).path)
            .fetch()
            .addOnSuccessListener(TaskListener(ResultCallback(gameContext, callback), 4))
    }

    /**
     * Fetches only the maps not yet held for this level. RankingPointsAction is always posted
     * after a fixed 60 s; delayMillis is only handed to it.
     */
    @JvmStatic
    fun loadStats(gameContext: LevelSession, delayMillis: Int) {
        if (completeStats[gameContext.levelId()] == null) {
            fetchStats(gameContext, "complete", TutorialHandler(gameContext, 7))
        }

        if (timeStats[gameContext.levelId()] == null) {
            fetchStats(gameContext, "time", TutorialHandler(gameContext, 8))
        }

        if (delayMillis > 0 && LevelHelper.initialized) {
            gameContext.postDelayed(60 * 1000L, RankingPointsAction(gameContext, delayMillis, 0))
        }
    }

    /**
     * At a level's completion: the run's attempts and time are shown and ranked against the
     * players' stats that loadStats fetched when the level opened (RankingCheckAction: a medal
     * takes the two labels' place), then the run is counted into those stats, and a count of the
     * level as given up (LevelHelper.checkLastAttempts) is taken back.
     */
    @JvmStatic
    fun rankCompletion(gameContext: LevelSession) {
        val level = gameContext.levelId()
        val stats = gameContext.getAppData()
        val attempts = ButtonWidget(gameContext, GameUtils.getFormattedString(R.string.attempts_result, stats.attemptsNum.toString()), 0.54f)
        // Minutes with one decimal, truncated: 125 s → 1250 / 60 = 20.83 → 20 → 2.0.
        val time = ButtonWidget(gameContext, GameUtils.getFormattedString(R.string.time_result, (stats.timeSpentSec * 10 / 60f).toInt() / 10f), 0.61f)
        gameContext.widgets = gameContext.widgets + attempts + time
        val complete = completeStats[level]
        val times = timeStats[level]
        if (complete != null && times != null) {
            RankingCheckAction(gameContext, complete, times, attempts, time).invoke()
        }
        LevelHelper.deleteEntry(LevelHelper.buildAttemptsKey(gameContext.host, "complete", level, stats.attemptsNum, null))
        LevelHelper.deleteEntry(LevelHelper.buildTimeKey(gameContext.host, level, stats.timeSpentSec, null))
        // Runs only when an earlier attempt count is stored for the level.
        stats.lastAttemptsNumInStat?.let { LevelHelper.reportGaveUp(it, gameContext, null) }
    }

    @JvmStatic
    fun medalFor(rank: Int?): IconResource? {
        return when (rank) {
            1 -> IconResource.MEDAL_FIRST
            2 -> IconResource.MEDAL_SECOND
            3 -> IconResource.MEDAL_THIRD
            else -> null
        }
    }

    /**
     * A rank becomes attemptsRank only when it is 1–3 and beats the stored one, or none is stored,
     * and this holds for time ranks too. The label swap needs firstStatLabel still among the
     * widgets. Any other result changes nothing but still refreshes the host.
     */
    @JvmStatic
    fun applyRank(
        gameContext: LevelSession,
        rankResult: RankResult?,
        firstStatLabel: ButtonWidget,
        secondStatLabel: ButtonWidget
    ) {
        if (rankResult != null) {
            val rank = rankResult.rank
            val medalDrawable = medalFor(rank)

            if (medalDrawable != null) {
                val currentBest = gameContext.getAppData().attemptsRank
                if (currentBest == null || currentBest > rank) {
                    gameContext.getAppData().attemptsRank = rank

                    // Progress is written right after attemptsRank changes, before
                    // RankingRateUtils.update runs.
                    gameContext.host.progress.save()
                    RankingRateUtils.update(gameContext)

                    val ui = MainGameActivityHelper.eventLogger
                    ui.send(
                        ErrorLogger.format(rank, "medal"),
                        BundleFiller(ui, 7)
                    )

                    val alreadyApplied = gameContext.widgets.contains(firstStatLabel)
                    // The medal animation plays only while firstStatLabel is still shown. Both
                    // labels are hidden first, then the fade-in runs and a follow-up action is posted
                    // after 400 ms.
                    if (alreadyApplied) {
                        val currentTime = System.currentTimeMillis()
                        TextEffects.spawnRemovable(gameContext, firstStatLabel)
                        TextEffects.spawnRemovable(gameContext, secondStatLabel)

                        // The medal's fade starts at currentTime, read just before both labels go
                        // to spawnRemovable.
                        gameContext.widgets = gameContext.widgets +
                            FadeInBitmapDrawer(gameContext, medalDrawable, currentTime)

                        gameContext.postDelayed(400L, DispatchAction(4, gameContext, rankResult))
                    }
                }
            }
        }

        gameContext.host.refresh()
    }
}

// The names this object was written with, over the session and settings members that hold them.
private fun LevelSession.levelId() = loadedLevelName
private fun LevelSession.getAppData() = levelContext
/**
 * Reads and replaces the whole uiControls value; widgets + x and - x build a new collection that
 * is assigned back.
 */
private var LevelSession.widgets
    get() = uiControls
    set(value) { uiControls = value }
private val MainGameActivityHelper.progress get() = appData
private fun com.solderio.global.AppData.save() = saveState(false)
private fun Analytics.send(name: String, fillParams: (android.os.Bundle) -> Any?) = logEvent(name, fillParams)

private val ErrorLogger = object {
    /** The medal event's name: "medal" and the rank, e.g. "medal2". */
    fun format(rank: Int, prefix: String) = prefix + rank
}
private fun FirebaseDatabase.at(path: String) = getReference(path)
private fun com.google.firebase.database.DatabaseReference.fetch() = get()
private val app.cache.CacheKey.path get() = key
