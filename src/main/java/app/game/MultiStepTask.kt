/*
 * Runs one of five operations chosen by an integer kind, with four untyped arguments stored at
 * construction and cast back in invoke according to that kind. Results are never returned, since
 * invoke always gives Unit. Instead they reach the caller through a callback carried in one
 * argument, or through refs shared with the object built from them. The private extensions after
 * the class give names to members of the scheduler and shape.
 */
package app.game

import app.board.SceneUtils as CameraMath
import app.runtime.TaskHolder
import app.motion.Snapshot as ProgramState
import app.motion.SimulatorScheduler
import app.hint.HintButton
import app.hint.AnimatedItem as UIWidget
import app.game.BodyOffsetFunction as SensorUpdate
import com.solderio.global.LevelSession
import com.google.api.services.drive.model.File
import physics.Solid as Body
import app.game.Payload as ShapeRef
import world.WorldView
import kotlin.jvm.internal.Ref

/**
 * Executes various operations based on a kind code: aligning a body's shape, recording a drive
 * write, registering a sensor listener, undoing a level step and loading simulator programs.
 */
class MultiStepTask(val arg1: Any?, val arg2: Any?, val arg3: Any?, val arg4: Any?, val kind: Int) :
    Function0<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The body is passed in directly, and its shape is used without a null check.
                val shape = (arg2 as Body).shape
                val taskViewHolder = arg1 as TaskHolder
                // The reference pose comes from resolving the payload through TaskHolder at run
                // time, not from a stored shape.
                val reference = TaskHolder.resolveSceneInfo(arg3 as ShapeRef)
                shape.rotate(shape.angle - reference.angle)
                shape.translate(shape.position.vectorTo(reference.position))

                (taskViewHolder.primary as LevelSession).updateSelection()
                (arg4 as Producer).invoke()
            }
            1 -> {
                val helper = arg1 as MainGameActivityHelper
                val file = arg2 as File?
                MainGameActivityHelper.eventLogger.logEvent("config_written_to_drive")
                // The write time and the current points are always stored. The read time is taken
                // from the Drive file's modifiedTime only when a file was passed.
                helper.appData.run {
                    lastWriteDriveTs = System.currentTimeMillis()
                    lastWriteDrivePoints = helper.appData.points
                    file?.let {
                        lastReadDriveTs = it.modifiedTime.value
                    }
                }

                MainGameActivityHelper.eventLogger.logEvent("drive_sync_success")
                (arg3 as (Any?) -> Any?).invoke((arg4 as String?) != null)
            }

            2 -> {
                val accelSensorWidget = arg1 as SensorController
                // The listener receives the same refs that the creator holds, so values written by
                // one are seen by the other.
                val update = SensorUpdate(
                    arg2 as Ref.FloatRef,
                    arg3 as Ref.FloatRef,
                    arg4 as Ref.IntRef,
                    1
                )
                accelSensorWidget.setListener(update)
            }

            3 -> {
                (arg1 as LevelSession).apply {
                    val history = levelHistory
                    // An empty history is left as it is, and the HUD and camera are still
                    // restored.
                    if (history.isNotEmpty()) history.removeAt(history.lastIndex)
                    hudItems = arg2 as List<UIWidget>
                    val view = arg3 as WorldView
                    // The camera is shifted by the view's x0 and y0 through withOffset, and the
                    // result replaces the old settings.
                    cameraSettings = CameraMath.withOffset(cameraSettings, view.x0, view.y0)

                    // If after undoing an action, the history only has the initial state, remove hint.
                    if (levelHistory.size <= 1) {
                        hudItems = hudItems - (arg4 as HintButton)
                    }
                }
            }

            else -> {
                val scheduler = arg1 as SimulatorScheduler
                val programs = arg2 as ArrayList<physics.Solid>
                val callback = arg3 as (Any?) -> Any?
                scheduler.levelSession.ready = true
                // The snapshot is replaced before the callback runs, so the callback sees the
                // programs already loaded and the host already marked ready.
                scheduler.state = ProgramState(programs, true)
                callback.invoke(arg4)
            }
        }
        return Unit
    }
}

private typealias Producer = () -> Any?
private val SimulatorScheduler.levelSession get() = host
private var SimulatorScheduler.state
    get() = snapshot
    set(value) { snapshot = value }
private val geom.Shape.position get() = center
