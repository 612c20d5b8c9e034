package game

import app.game.MainGameActivityHelper
import app.util3.Helpers
import com.solderio.global.LevelSession

/**
 * Clicks of the shake buttons Helpers builds: kind 2, "How to use the
 * sensor" (shown while the sensor is in use), opens the shake video; kind 3, the shake prompt's
 * button, turns shake control on (Helpers.enableShaker: saves the setting, starts the sensor and
 * shows "Shake control is on").
 */
class ScreenAction(
    private val host: MainGameActivityHelper,
    private val session: LevelSession,
    private val kind: Int,
) : () -> Any?, (Any?) -> Any? {
    override fun invoke(): Any? {
        if (kind == 2) {
            Helpers.openSensorVideo(session, false)
        } else {
            Helpers.enableShaker(host, session)
        }
        return Unit
    }

    /** As a HUD button's click (given the button). */
    override fun invoke(button: Any?): Any? = invoke()
}
