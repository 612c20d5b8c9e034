package app.game

import app.hint.AnimatedItem
import com.solderio.global.LevelSession

class SetupCheckAction(
    val piece: LevelSession,
    val check: AnimatedItem,
    val flag: Boolean
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Set before the check, so it stays true even when no panel is added.
        LevelHelper.initialized = true
        if (piece.hudItems.firstOrNull() == check) {
            MusicPlayer.setupPanel(piece, flag)
        }
        return Unit
    }
}
