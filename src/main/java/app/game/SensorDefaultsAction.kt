package app.game

import app.hint.AnimatedItem
import app.serial.support.CloseUtils
import com.solderio.global.LevelSession

class SensorDefaultsAction(
    val host: SensorController,
    val session: LevelSession,
    val mode: Int
) : Function1<AnimatedItem, Unit> {

    /**
     * Same fields as the primary constructor, with session and host taken in the other order.
     */
    constructor(session: LevelSession, host: SensorController, mode: Int) : this(host, session, mode)

    override fun invoke(animatedItem: AnimatedItem) {
        // Modes 0 and 1 differ only in the flag passed to applySensorChoice; mode 2 queues two
        // world actions; any other mode resets the sensor defaults.
        when (mode) {
            0 -> CloseUtils.applySensorChoice(host, session, true)
            1 -> CloseUtils.applySensorChoice(host, session, false)
            2 -> {
                val world = session.world()
                world.physics.enqueue(
                    WorldAction(world, 3),
                    WorldSensorAction(world, session, host, 2)
                )
            }
            else -> {
                // Compared with true, so a null flag counts as not disabled and the reset below
                // runs.
                if (session.game.getAppData().onlineConfigFlag("disableSensorDef") == true) {
                    CloseUtils.promptSensor(session, host, SensorPrompt(0))
                } else {
                    // Offsets are zeroed before refreshSensor so the refresh starts from a centred
                    // pitch and roll.
                    host.pitch.offset = 0.0f
                    host.roll.offset = 0.0f
                    val maxStr = host.game.getAppData().onlineConfig("sensorDefMax")
                    // falls back to 3.0 when the online value is missing or not a number
                    host.maxDeflection = maxStr?.toFloatOrNull() ?: 3.0f
                    CloseUtils.refreshSensor(host, false)
                }
            }
        }
    }
}

private val LevelSession.game get() = host
private val SensorController.game get() = app
private val SensorController.pitch get() = sensorCache
private val SensorController.roll get() = filter
private var SensorTracker.offset
    get() = baseline
    set(value) { baseline = value }
private var SensorController.maxDeflection
    get() = lastValue
    set(value) { lastValue = value }
