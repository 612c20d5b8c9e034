package app.hint

import app.game.MainGameActivityHelper

/**
 * The hint state of the loaded level (LevelSession.hintController, made for each level by
 * PuzzleAction 23): whether hints are on (the session turns them off while a run is shown), and a
 * status line the hint dialog appends to its points line. Nothing in the tree writes a status, so
 * that line stays as it is until something does.
 */
class HintController(@JvmField val host: MainGameActivityHelper, @JvmField val levelName: String?) {
    @JvmField var enabled = true
    @JvmField var statusText: String? = null
}
