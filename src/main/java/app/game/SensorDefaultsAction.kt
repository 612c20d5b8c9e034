package app.game

import app.hint.AnimatedItem
import app.serial.support.CloseUtils
import com.solderio.global.LevelSession
import com.solderio.R
import app.util3.Helpers
import app.motion.Simulator
import app.motion.SimulatorScheduler
import kotlin.jvm.internal.Ref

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

// Modes 0/1: the player's choice between the sensor and gestures, applied as the shake intro
// applies a saved calibration (SensorTuningAction) and the shake menu applies gestures
// (ShakeOptionHandler 2).
@Suppress("UNCHECKED_CAST")
private fun CloseUtils.applySensorChoice(sensors: SensorController, session: LevelSession, useSensor: Boolean) {
    val game = sensors.app
    game.appData.isSensorUsed = useSensor
    session.hudItems = Helpers.buildShakeLayout(session, true) as List<AnimatedItem>
    Helpers.scheduleAll(session.hudItems, 4000L)
    MainGameActivityHelper.eventLogger.logEvent(if (useSensor) "shake_use_sensor" else "shake_use_gestures")
    Helpers.showMessage(session, if (useSensor) R.string.defaults_applied else R.string.gestures_applied)
    Helpers.startSensor(game, true, false)
    session.applyPhysics(session.levelInfo)
}

// Mode 2: the run is stopped on the simulation thread (TaskDispatcher 3), then the level goes back
// to its state before the run and the sensor listens again (LevelComplete).
private fun LevelSession.world() = getSimulation()
private val Simulator.physics get() = scheduler
private fun SimulatorScheduler.enqueue(task: (Any?) -> Any?, onDone: (Any?) -> Any?) = runOrInline(task, onDone)
private fun WorldAction(simulator: Simulator, kind: Int) = TaskDispatcher(simulator, kind)
private fun WorldSensorAction(simulator: Simulator, session: LevelSession, sensors: SensorController, kind: Int) =
    LevelComplete(simulator, session, sensors.app, kind)

// Mode 3 with the sensor defaults switched off online: the player tunes the sensor instead, as the
// shake panel's "Tune sensor" button starts it (SensorTuningAction 2); step 0 is the tuning's start.
private fun SensorPrompt(step: Int) = step
private fun CloseUtils.promptSensor(session: LevelSession, sensors: SensorController, @Suppress("UNUSED_PARAMETER") step: Int) =
    SensorTuningAction(session, sensors, 2).invoke(null)

// Mode 3 with defaults: the zeroed biases and the default swing limit are saved as the tuning's
// result (SensorTuningAction 0), and the sensor listens with them.
private fun CloseUtils.refreshSensor(sensors: SensorController, @Suppress("UNUSED_PARAMETER") first: Boolean) =
    SensorTuningAction(sensors.app.gameStore, sensors.app, sensors).invoke(null)
