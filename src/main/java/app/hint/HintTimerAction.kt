/*
 * Runs the second stage of a hint that scheduleHint started. If the hint is still valid, it
 * removes the hint objects and redraws. After another 300 ms it checks validity again, shows the
 * first hintLevel items once more and invokes the callback.
 */
package app.hint

import physics.ObjectContainer
import com.solderio.LoadedLevel
import com.solderio.global.LevelSession
import com.solderio.global.LevelSession.Companion.markDirty
import kotlin.jvm.internal.Ref.IntRef

class HintTimerAction(
    val gameState: LevelSession,
    val gameId: Long,
    val turnRef: IntRef,
    val step: Int,
    val lastTime: Long,
    val effectQueue: ObjectContainer,
    val hintLevel: Int,
    val callback: DeferredAction,
    val hintOwner: LoadedLevel
) : () -> Unit {

    override fun invoke() {
        if (isHintStillValid(gameState, gameId, turnRef, step, lastTime)) {
            stopSimulationForHint(gameState, effectQueue)
            markDirty(gameState)
            // Second stage: shows the hint objects again after a short pause if the hint is still current.
            gameState.postDelayed(300) {
                // Checked again because the turn, the level load or the time limit may change
                // during the delay.
                if (isHintStillValid(gameState, gameId, turnRef, step, lastTime)) {
                    runHint(hintOwner, gameState, effectQueue, hintLevel)
                    callback()
                }
            }
        }
    }
}
