package game

import app.game.MainGameActivityHelper
import app.util3.Helpers
import com.solderio.global.LevelSession

/**
 * The shake prompt's "Watch how to shake" button (Helpers.shakeVideoWidgets builds it with kind 8
 * as the toggle button's action): opens the shake video.
 */
class ScreenCallback(
    private val host: MainGameActivityHelper,
    private val session: LevelSession,
    kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        Helpers.openSensorVideo(session, false)
        return Unit
    }
}
