package app.hint

import app.game.MainGameActivityHelper

/**
 * The hint state of the loaded level (LevelSession.hintController, made for each level by
 * PuzzleAction 23, which the hint dialog runs when the level has none): whether hints are on (the
 * session turns them off while a run is shown), a status line the hint dialog appends to its points
 * line (nothing in the tree writes one), and the hint turn, which a bought hint or a run advances
 * so that the hint shown before stops blinking.
 */
class HintController(@JvmField val host: MainGameActivityHelper, @JvmField val levelName: String?) {
    @JvmField val turn = kotlin.jvm.internal.Ref.IntRef()
    /** Off while a run plays: a run ends the hint's turn, so its pieces stop blinking. */
    var enabled = true
        set(value) {
            if (!value) turn.element++
            field = value
        }
    @JvmField var statusText: String? = null
}
