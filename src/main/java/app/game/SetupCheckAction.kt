/*
 * Marks LevelHelper initialized on each run, then builds the music panel only if check is still
 * the first HUD item.
 */
package app.game

import app.hint.AnimatedItem
import com.solderio.global.LevelSession

class SetupCheckAction(
    val session: LevelSession,
    val check: AnimatedItem,
    val flag: Boolean
) : Function0<Any?> {

    override fun invoke(): Any? {
        LevelHelper.initialized = true
        if (session.hudItems.firstOrNull() == check) {
            MusicPlayer.setupPanel(session, flag)
        }
        return Unit
    }
}
