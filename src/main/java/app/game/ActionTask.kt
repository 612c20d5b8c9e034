/*
 * Runs one of several game callbacks picked by an integer kind, so that each can be scheduled or
 * handed around as a no-argument function. The primary constructor stores three untyped arguments
 * whose meaning depends on the kind. invoke casts them back, acts on the session, sensor, file or
 * task they carry, and often ends by calling a callback passed in one of them. The private
 * extensions after the class give the names that the branches use for members of the session,
 * helper, shape, body and timer.
 */
package app.game

import app.runtime.TaskHolder
import app.hint.ButtonWidget
import app.hint.EmptySerializer
import app.hint.MenuUtils
import app.hint.NullSerializer
import app.hint.OvalButton
import app.hint.TextEffects
import app.serial.support.CloseUtils
import app.util2.CoreUtils
import com.solderio.PhysplayUserInfo
import com.solderio.R
import com.solderio.global.GameUtils
import com.solderio.global.LevelSession
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot as ValueSnapshot
import app.game.DispatchAction as RetryAction
import app.board.TimerState
import kotlinx.coroutines.CompletableDeferred
import geom.Shape
import geom.Vectors
import physics.Particle as Body
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.PI

/**
 * The type of arg1, arg2 and arg3 is fixed by kind alone, so whoever builds a task must pass
 * values that match the casts in that kind's branch.
 */
class ActionTask(val arg1: Any?, val arg2: Any?, val arg3: Any?, val kind: Int) :
    Function0<Any?> {
    /**
     * The order is swapped on purpose: the file goes to arg1, onDone to arg2 and the bytes to
     * arg3, because kind 2 reads the callback from arg2 and the data from arg3.
     */
    constructor(file: File, bytes: ByteArray, onDone: Function0<Any?>) : this(file, onDone, bytes, 2)

    /**
     * A mismatched argument fails with ClassCastException when the task runs, not when it is
     * built.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Kinds 0 to 8 have their own branch, and any other value, negatives included, takes the
        // else branch.
        when (kind) {
            // kind 0: moves the selected shape by the difference to the reference shape
            0 -> {
                val taskViewHolder = arg1 as TaskHolder
                // A null selection skips the shape move, but the session is still refreshed and
                // cleared and the callback still runs.
                val selected = (taskViewHolder.primary as LevelSession).selectedTarget
                if (selected != null) {
                    val shape = selected.shape
                    if (shape != null) {
                        val reference = arg3 as Shape
                        // The rotation uses the angle difference first; the translation then uses
                        // vectorTo from the shape's center to the reference's center.
                        shape.rotate(shape.angle - reference.angle)
                        shape.translate(shape.position.vectorTo(reference.position))
                    }
                }

                val levelSession = taskViewHolder.primary as LevelSession
                // The selection is refreshed after the shape has moved and only then cleared, so
                // the refresh sees the new pose.
                levelSession.updateSelection()
                levelSession.selectTarget(null)
                (arg2 as Function0<Any?>).invoke()
            }

            // kind 1: syncWithDrive
            1 -> {
                // The event is logged before the callback runs. The callback gets true when arg3
                // holds any string and false when it is null.
                MainGameActivityHelper.eventLogger.logEvent("drive_sync_success")
                (arg2 as (Any?) -> Any?).invoke((arg3 as String?) != null)
            }

            // kind 2: writeToFile
            2 -> {
                val levelArea = arg1 as File
                val v2 = arg3 as ByteArray
                // writeBytes replaces the whole file. If it throws, the exception propagates and
                // the callback after it never runs.
                levelArea.writeBytes(v2)
                (arg2 as Function0<Any?>).invoke()
            }

            // kind 3: checkNetworkAndRetry
            3 -> {
                // A BooleanRef lets the RetryAction scheduled below share the same flag with this
                // task, so a later run sees its current value.
                val isConnected = arg1 as Ref.BooleanRef
                val levelSession = arg2 as LevelSession
                val buttonParams = arg3 as ButtonWidget
                if (isConnected.element) {
                    MainGameActivityHelper.eventLogger.logEvent("medals_db_access_ok")
                } else if (!LevelHelper.initialized) {
                    // The plus operator builds a new list that is assigned back, so the earlier
                    // list object is left as it was.
                    levelSession.uiControls = levelSession.uiControls + buttonParams
                    MainGameActivityHelper.eventLogger.logEvent("medals_db_access_no_network")
                } else {
                    // The retry runs after 6000 ms with the same ref and session.
                    levelSession.runDelayed(6000L, RetryAction(5, isConnected, levelSession))
                }
            }

            // Kind 4 refreshes the oval button's label first, then spawns the widget from arg3 as
            // a removable item.
            4 -> {
                val levelSession = arg1 as LevelSession
                MenuUtils.updateLabel(levelSession, arg2 as OvalButton)
                TextEffects.spawnRemovable(levelSession, arg3 as ButtonWidget)
            }

            // kind 5: records a dislike and shows the confirmation buttons
            5 -> {
                val buttonsList = arg1 as LevelSession
                val appData = buttonsList.host.appData
                // The counter goes up once per run of this branch, before any button is shown.
                appData.dislikesNum = appData.dislikesNum + 1
                val host = buttonsList.host
                val eventLogger = MainGameActivityHelper.eventLogger
                eventLogger.logEvent("dislike", BundleFiller(eventLogger, 10))
                RankingRateUtils.firstTimestamp = System.currentTimeMillis()
                // A PuzzleAction with code 4 is posted to run after 3000 ms, whichever path
                // follows.
                buttonsList.runDelayed(3000L, PuzzleAction(buttonsList, 4))
                val buttonRef = arg2 as Ref.ObjectRef<List<OvalButton>>
                // Whatever buttons the ref holds at this moment are taken out of the HUD, so the
                // buttons that led here disappear.
                buttonsList.hudItems = buttonsList.hudItems - buttonRef.element
                val isSupported = host.isLocaleSupported()
                val scheduleRef = arg3 as ButtonWidget
                // When the locale is not supported, no dialog is built, and the dislike is
                // finished at once with false.
                if (isSupported) {
                    // The ref is created empty before either button so that both DislikeActions
                    // capture the same ref. Assigning the list later makes both buttons visible to
                    // each action.
                    val v1Ref = Ref.ObjectRef<List<OvalButton>>()
                    v1Ref.element = emptyList()
                    val yesButtonParams = MenuUtils.createSize(0.18)
                    val yesStyle = EmptySerializer.INSTANCE
                    val yesLabelParams = MenuUtils.createSpacing(0.02)
                    val yesAction = DislikeAction(buttonsList, v1Ref, scheduleRef, 0)
                    val yesText = GameUtils.getFormattedString(R.string.dislike_dialog_keep)
                    // The two buttons differ only in text, style object, the float 0.75 versus
                    // 0.77000004 and the DislikeAction code, 0 here and 1 for the second.
                    val yesButton = OvalButton(
                        yesText,
                        buttonsList,
                        0.75f,
                        yesButtonParams.size,
                        yesLabelParams.value,
                        false,
                        yesButtonParams.interpolator,
                        yesStyle,
                        null,
                        false,
                        yesAction
                    )
                    val noButtonParams = MenuUtils.createSize(0.18)
                    val noStyle = NullSerializer.INSTANCE
                    val noLabelParams = MenuUtils.createSpacing(0.02)
                    val noAction = DislikeAction(buttonsList, v1Ref, scheduleRef, 1)
                    val noText = GameUtils.getFormattedString(R.string.dislike_dialog_really)
                    v1Ref.element = listOf(
                        yesButton,
                        OvalButton(
                            noText,
                            buttonsList,
                            0.77000004f,
                            noButtonParams.size,
                            noLabelParams.value,
                            false,
                            noButtonParams.interpolator,
                            noStyle,
                            null,
                            false,
                            noAction
                        )
                    )
                    // Both buttons are added in one assignment, from the same list the actions
                    // will read.
                    buttonsList.hudItems = buttonsList.hudItems + v1Ref.element
                } else {
                    CoreUtils.finishDislike(buttonsList, scheduleRef, false)
                }
            }

            // kind 6: passes the fetched value through the callback and stores a positive result
            6 -> {
                val t = arg1 as Task<*>
                // Only a successful task completes the deferred in this branch.
                if (t.isSuccessful) {
                    // A null snapshot or a null value gives a null estimate, and the callback then
                    // receives 0L.
                    val snapshot = t.result as ValueSnapshot?
                    val estimate = snapshot?.value as Long?
                    val bestValue = ((arg2 as (Any?) -> Any?).invoke(estimate ?: 0L) as Number).toLong()
                    val deferred = arg3 as CompletableDeferred<Long?>
                    // The callback's result decides the outcome. For example, a return of 0 or -3
                    // completes with null, and 42 completes with 42.
                    if (bestValue <= 0L) deferred.complete(null) else deferred.complete(bestValue)
                }
            }

            // kind 7: handleAccelSensor
            7 -> {
                // The FloatRef is read once here, so later changes to it do not reach lastValue.
                val sessionCallback = (arg2 as Ref.FloatRef).element
                val accelSensorWidget = arg1 as SensorController
                accelSensorWidget.lastValue = sessionCallback
                val monitor = arg3 as MainGameActivityHelper
                val eventLogger = MainGameActivityHelper.eventLogger
                eventLogger.logEvent("sensor_tuning_test_opened", BundleFiller(eventLogger, 3))
                // Setting enabled to false sets the timer's locked flag to true.
                monitor.timerState.enabled = false
                CloseUtils.close(accelSensorWidget, false)
            }

            // kind 8: reloads the level and displaces a random free body until nothing is pending
            8 -> {
                val v1: MainGameActivityHelper = arg1 as MainGameActivityHelper
                val path: String = arg2 as String
                val levelSession = arg3 as LevelSession
                // There are at most ten attempts, i from 1 to 10. Each one reloads the level
                // fresh, so displacements do not add up across attempts.
                for (i in 1 until 11) {
                    GameUtils.loadLevelInto(v1, path, 2)
                    val candidates = ArrayList<Any?>()
                    for (item in v1.gameStore.getSimulation().scheduler.container.objectView()) {
                        val body = item as Body
                        val info = body.userInfo as PhysplayUserInfo?
                        if (info != null && info.movable && body.joint == null) {
                            candidates.add(item)
                        }
                    }
                    val random = kotlin.random.Random
                    val selectedShape =
                        (if (candidates.isEmpty()) null else candidates[random.nextInt(candidates.size)]) as Body?
                    if (selectedShape != null) {
                        // direction is drawn from [-π, π) and tilt from [0, π), both in radians.
                        val direction = random.nextDouble(-PI, PI)
                        val tilt = random.nextDouble(0.0, PI)
                        val shape = selectedShape.shape
                        val scaledZoom = levelSession.zoom / 20.0f
                        val camera = v1.levelSession.cameraSettings
                        // The distance is a twentieth of the zoom times the view width. For
                        // example, zoom 2.0 and viewWidth 800 give 0.1 × 800 = 80, which
                        // toWorldWidth then converts.
                        val distance = scaledZoom.toDouble() * camera.viewWidth
                        shape.translate(Vectors.polar(camera.toWorldWidth(distance.toFloat()), direction))
                        selectedShape.shape.rotate(tilt)
                        levelSession.updateSelection()
                    }
                    // The loop stops at the first attempt that leaves no selected objects pending.
                    if (v1.levelSession.backgroundShapeBinders.isEmpty()) break
                }
                // If all ten attempts still leave something pending, the level is loaded once more
                // without any displacement.
                if (v1.levelSession.backgroundShapeBinders.isNotEmpty()) GameUtils.loadLevelInto(v1, path, 2)
                // The follow-up PuzzleAction with code 20 is posted after 1000 ms in either case.
                v1.runDelayed(1000L, PuzzleAction(levelSession, 20))
            }

            else -> {
                val levelSession = arg1 as LevelSession
                TextEffects.spawnRemovable(levelSession, arg2 as ButtonWidget)
                // The second widget is optional, and a null arg3 spawns only the first.
                val extra = arg3 as ButtonWidget?
                if (extra != null) {
                    TextEffects.spawnRemovable(levelSession, extra)
                }
            }
        }
        // Every kind, including the ones that compute values, returns Unit. Results reach callers
        // only through callbacks and refs.
        return Unit
    }
}

// ActionTask's names for members that stand under other names in the session, the hub, the
// model and the timer.
private fun LevelSession.runDelayed(ms: Long, fn: () -> Any?) = postDelayed(ms, fn)
/**
 * The helper's session is its gameStore.
 */
private val MainGameActivityHelper.levelSession get() = gameStore
private val Shape.position get() = center
private val Body.userInfo get() = userData
private val Body.joint get() = fixture
private val PhysplayUserInfo.movable get() = enabled
/**
 * enabled is the inverse of locked in both directions.
 */
private var TimerState.enabled: Boolean
    get() = !locked
    set(value) { locked = !value }
private fun LevelSession.selectTarget(target: app.render.ShapeProvider?) = select(target)
/**
 * Kind 7 ends the tuning as the sensor defaults end theirs (SensorDefaultsAction's refreshSensor):
 * the biases and the swing limit just measured are saved to AppData (SensorTuningAction 0), and the
 * sensor listens with them.
 */
private fun CloseUtils.close(sensor: SensorController, @Suppress("UNUSED_PARAMETER") first: Boolean) =
    SensorTuningAction(sensor.app.gameStore, sensor.app, sensor).invoke(null)
/** Kind 8: pieces left in a position the run does not accept (the play button shows red); a run starts only when none is. */
private val LevelSession.backgroundShapeBinders get() = selectedObjects
