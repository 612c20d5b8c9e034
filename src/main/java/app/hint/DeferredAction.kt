package app.hint

import com.solderio.LoadedLevel
import com.solderio.global.LevelSession
import kotlin.jvm.internal.Ref.IntRef

/**
 * The next round of a shown hint, run by HintTimerAction once the hint objects have blinked: it
 * shows them and blinks them again through scheduleHint, which does nothing once the hint is no
 * longer current (another level, another hint turn, or 60 s past), so the blinking stops there.
 * Kind 1 is the only kind the hint code builds.
 */
class DeferredAction(
    val state: LevelSession,
    val currentStep: Int,
    val gameId: Long,
    val turnRef: IntRef,
    val stepNumber: Int,
    val lastTime: Long,
    val hintOwner: LoadedLevel,
    val kind: Int
) : () -> Unit {

    override fun invoke() {
        scheduleHint(state, currentStep, gameId, turnRef, stepNumber, lastTime, hintOwner)
    }
}
