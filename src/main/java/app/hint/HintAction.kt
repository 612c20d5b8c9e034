package app.hint

import com.solderio.LoadedLevel
import com.solderio.global.LevelSession
import kotlin.jvm.internal.Ref.IntRef

/**
 * The hint dialog's play button (buildHintButtons): pays `step` points, records the hint on the
 * level and shows the first `levelId` pieces of the solution `container`, blinking (scheduleHint).
 * A new hint turn starts, so the blinking of an earlier hint stops. The button clears the dialog
 * itself when pressed (OvalButton.clearLayoutOnAction).
 */
class HintAction(
    val step: Int,
    val levelId: Int,
    val redPoints: Int,
    val stepNumber: Int,
    val container: LoadedLevel,
    val state: LevelSession,
    val navState: String,
    val rewardThresholds: ArrayList<Int>,
    val turnRef: IntRef
) : (Any?) -> Unit {

    override fun invoke(button: Any?) {
        state.updatePoints(state.points - step)
        val record = state.host.appData.forLevel(state.levelName())
        record.numHintsUsed = levelId
        turnRef.element++
        scheduleHint(state, levelId, state.loadTimeMs, turnRef, turnRef.element, System.currentTimeMillis(), container)
    }
}
