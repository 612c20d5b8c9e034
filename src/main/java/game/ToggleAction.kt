package game

import app.game.SensorDefaultsAction
import app.game.SensorTuningAction
import app.hint.AnimatedItem
import com.solderio.global.LevelSession

/**
 * The click of Helpers.toggleButton's sensor / gestures switch (a HUD button's Function1, given the
 * button); [enabled] is the state the button showed, the sensor in use. A click switches: from the
 * sensor to gestures (SensorDefaultsAction 1), or from gestures to the sensor, which starts with the
 * saved calibration or, with none saved, opens the shake intro (SensorTuningAction 1, as the intro
 * button). Then the action the toggle was built with runs.
 */
class ToggleAction(
    private val session: LevelSession,
    @JvmField val enabled: Boolean,
    private val onClick: () -> Any?,
    kind: Int,
) : (Any?) -> Any? {
    override fun invoke(button: Any?): Any? {
        val sensors = session.host.shakeSensorReader
        if (sensors != null) {
            if (enabled) SensorDefaultsAction(sensors, session, 1).invoke(button as AnimatedItem)
            else SensorTuningAction(session.host, session, sensors).invoke(button)
        }
        return onClick()
    }
}
