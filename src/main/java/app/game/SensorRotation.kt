/*
 * Rotates a list of timed text items through the session's controls, showing one at a time until
 * the coroutine is cancelled. The position lives in a shared `IntRef`, so it persists outside this
 * object.
 */
package app.game

import app.hint.TimedTextDrawable
import com.solderio.global.LevelSession
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal class SensorRotation(
    private val host: LevelSession,
    private val items: List<TimedTextDrawable>,
    private val rotationIndex: Ref.IntRef
) {
    // Shows one item at a time, switching every 12 seconds
    suspend fun run() {
        while (coroutineContext.isActive) {
            val session = host
            // Removes every item of the list before adding the next one, so only one is shown at a
            // time.
            session.uiControls = session.uiControls - items
            val index = rotationIndex
            // The index wraps with a modulo: with 3 items, an index of 4 shows item 1.
            val item = items[index.element % items.size]
            session.uiControls = session.uiControls + item
            item.startTime = System.currentTimeMillis()
            index.element++
            delay(12 * 1000L)
        }
    }
}
