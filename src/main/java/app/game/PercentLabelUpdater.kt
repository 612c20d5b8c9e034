/*
 * Receives a completed count as any object, turns it into a percentage and appends a labelled pair
 * to the session's controls, but only while those controls still equal the list given at
 * construction.
 */
package app.game

import app.hint.MenuUtils
import app.hint.TextEffects
import com.solderio.global.GameUtils.getString2
import com.solderio.R
import com.solderio.global.LevelSession

class PercentLabelUpdater(val bumpCurrent: Boolean, val total: Int, val expectedLevels: List<*>, val game: LevelSession) : (Any?) -> Unit {
    override fun invoke(obj: Any?) {
        // Null counts as 0; text that does not parse as an integer leaves the screen untouched.
        val completed: Int? = (obj ?: 0).toString().toIntOrNull()
        if (completed != null) {
            var currentTotal = total
            var completedVal = completed.toInt()
            if (bumpCurrent) currentTotal++
            if (!bumpCurrent) completedVal++
            // Only add the label while the screen still shows the same controls
            if (expectedLevels == game.uiControls) {
                // Total 3 with bumpCurrent and count 5 gives 400 / 9, shown as 44%; without
                // bumpCurrent the count becomes 6 and 300 / 9 gives 33%. A zero sum yields NaN,
                // which toInt turns into 0.
                val percentage = ((currentTotal * 100).toFloat() / (currentTotal + completedVal)).toInt()
                val pair = TextEffects.createLabelPair(game, percentage.toString() + "% " + getString2(R.string.stats_completed), MenuUtils.createSize(0.18), MenuUtils.createSizeWithDefault(0.68), MenuUtils.createSpacing(0.04))
                game.uiControls = game.uiControls + pair
            }
        }
    }
}
