/*
 * Handles one fetched stats map, attempts in mode 0 and time otherwise. It ranks the player's own
 * score, stores the result in a ref shared with the other instance, removes that kind's label and
 * sets LevelHelper.initialized. A result that arrives in time and has a rank calls awardOnce with
 * its own result first.
 */
package app.game

import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession
import kotlin.jvm.internal.Ref
import app.hint.ButtonWidget

class RankResultCallback(
    val user: LevelSession,
    val attemptsState: Ref.BooleanRef,
    val completeStats: ButtonWidget,
    val completeResult: Ref.ObjectRef<RankResult?>,
    val startTime: Long,
    val timeState: Ref.BooleanRef,
    val timeResult: Ref.ObjectRef<RankResult?>,
    val timeStats: ButtonWidget,
    val extraStats: ButtonWidget,
    val mode: Int
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                val stats = p1 as Map<Int, Int>
                val computedRank = RankManager.computeRank("complete", stats, user.getAppData().attemptsNum)

                attemptsState.element = true
                LevelHelper.initialized = true

                user.widgets = user.widgets - completeStats
                completeResult.element = computedRank

                // A late or rankless result is only stored. awardOnce then takes the lower rank,
                // so on a tie the result that just arrived wins; both modes pass timeState as the
                // once-only flag.
                if (GraphicsUtils.isWithinDuration(startTime, 2500L) && computedRank != null) {
                    RankManager.awardOnce(timeState, user, completeResult, timeResult, timeStats, extraStats)
                }
            }

            else -> {
                val stats = p1 as Map<Int, Int>
                val computedRank = RankManager.computeRank("time", stats, user.getAppData().timeSpentSec)

                attemptsState.element = true
                LevelHelper.initialized = true

                user.widgets = user.widgets - timeStats
                timeResult.element = computedRank

                if (GraphicsUtils.isWithinDuration(startTime, 2500L) && computedRank != null) {
                    RankManager.awardOnce(timeState, user, timeResult, completeResult, timeStats, extraStats)
                }
            }
        }
    }
}

private fun LevelSession.getAppData() = levelContext
private var LevelSession.widgets
    get() = uiControls
    set(value) { uiControls = value }
