/*
 * A single callback class whose kind picks one of five jobs. Kind 0 fills an error-report Bundle
 * with the message, a short stack, the exception class and the level name. Kind 1 keeps the saved
 * solutions that apply to a control and adds a solutions button for them. Kind 2 logs a rating,
 * marks the rating as opened and opens the store page before running a follow-up. Kind 3 scrolls
 * the library panel while a drag is right of its edge, and any other kind moves a dragged group's
 * bodies on the board. The private helpers below give these branches their names, and every branch
 * returns Unit.
 */
package app.game

import com.solderio.R
import android.os.Bundle
import app.game.SavedSolution as UserSolution
import app.game.SceneSelector as ElementFormatter
import app.game.ResultAction as SolutionsAction
import app.game.BoardView
import com.solderio.global.LevelSession
import com.solderio.global.VPos as ScreenPoint
import app.util2.CoreUtils
import app.util3.Helpers
import app.board.TouchItem as DragTarget
import kotlin.jvm.internal.Ref
import app.board.MoveHandler as DragHandler
import app.render.ShapeGroup
import app.board.DragSession2 as DragStart
import app.serial.support.CloseUtils
import geom.Point2
import geom.Vector
import physics.Solid as WorldBody
import app.hint.MenuUtils
import app.hint.OvalButton as Control

class TutorialAction(
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : Callback {

    /**
     * For kind 1, primary holds the name, secondary the session and extra the control.
     */
    constructor(session: LevelSession, control: Control, name: String) : this(name, session, control, 1)

    /**
     * For kind 2, primary holds the rating source name and extra the action run after the store
     * page opens.
     */
    constructor(session: LevelSession, name: String, onRated: Action) : this(name, session, onRated, 2)

    override fun invoke(y: Any?): Any? {
        return when (kind) {
            0 -> {
                // Kind 0 fills the Bundle passed as y. Every string goes in cut to its first 90
                // characters, and a null message becomes an empty string. Example: a 200-character
                // message keeps characters 0 to 89.
                val analytics = extra as Analytics
                val bundle = y as Bundle
                val msg = primary as String?
                bundle.putString("msg", if (msg != null) StringOps.truncate(90, msg) else "")

                val throwable = secondary as Throwable?
                if (throwable != null) {
                    val stackTraceElements = throwable.stackTrace
                    val shortElements = ArrayList<StackTraceElement>()
                    for (element in stackTraceElements) {
                        // Keeps only frames whose class name is under 15 characters. The first 10
                        // of those are joined by newlines through ElementFormatter(1), then cut to
                        // 90 characters.
                        if (element.className.length < 15) {
                            shortElements.add(element)
                        }
                    }
                    val stack = ListOps.join(
                        ListOps.take(shortElements, 10) as Iterable<*>, "\n", null, null, ElementFormatter(1)
                    )
                    bundle.putString("stack", StringOps.truncate(90, stack))

                    val simpleName = throwable.javaClass.simpleName
                    bundle.putString("jclass", StringOps.truncate(90, simpleName))

                    // Any throwable while reading the level is swallowed, so the bundle keeps its
                    // other keys. A null session puts a null level string.
                    try {
                        val session: LevelSession? = analytics.game.session
                        bundle.putString("level", session?.levelName())
                    } catch (e: Throwable) {
                        // the level name is optional in the report
                    }
                }
                Done.INSTANCE
            }

            1 -> {
                // Kind 1 keeps, in list order, each solution from y that applySolution handles
                // without throwing. A thrown error is caught and that solution dropped.
                val solutions = y as List<*>
                val list = ArrayList<Any?>()
                val control = extra as Control
                for (item in solutions) {
                    val solution = item as UserSolution
                    val result: Any? = try {
                        applySolution(control, solution)
                    } catch (e: Throwable) {
                        Failure(e)
                    }
                    if (result !is Failure) {
                        list.add(item)
                    }
                }

                val picked = Ref.IntRef()
                // The solutions button is appended only when at least one solution applied.
                // SolutionsAction gets the kept list, a shared IntRef starting at 0, the control
                // and the name.
                if (!list.isEmpty()) {
                    val session = secondary as LevelSession
                    session.buttons = ListOps.append(
                        session.buttons,
                        AnimSpec.textButton(
                            session, R.string.solutions_button, AnimSpec.x(0.25), AnimSpec.size(0.028), null,
                            SolutionsAction(session, list, picked, control, primary as String)
                        )
                    )
                }
                Done.INSTANCE
            }

            2 -> {
                val session = secondary as LevelSession
                // Kind 2 logs "rated" with the source name as p1 and records that rating was
                // opened. eventLogger must be set, as the !! throws otherwise.
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEventWithParams("rated", ValueParams(analytics, primary as String, 0))
                val game = session.game
                game.appData().setRateOpened(true)
                game.openStore(extra as Action)
                Done.INSTANCE
            }

            3 -> {
                val point = primary as ScreenPoint
                val x = point.x
                val handler = secondary as DragHandler
                val session = handler.session
                val viewport = session.viewport
                // Kind 3 scrolls only when the finger is right of the panel's left edge. The
                // target is the pick's scroll offset moved by the finger's y travel, and scrollBy
                // gets its difference from the current offset. Example: start y 400, offset 100
                // and finger at 350 give target 50, so from position 100 the panel scrolls by −50.
                // The panel is redrawn either way.
                if (x > viewport.edge) {
                    val start = extra as DragStart
                    val offset = start.offset
                    val target = point.y - start.startY + offset
                    val scroller = session.scroller
                    scroller.scrollBy(target - scroller.position)
                }
                handler.session.redraw()
                Done.INSTANCE
            }

            else -> {
                // Any other kind moves a dragged group. The finger's screen point goes to world
                // space, is taken relative to the group's centre through the inverse frame, and
                // gets the grab offset added. Each body of the group is then shifted by that
                // vector from the origin.
                val handler = primary as DragHandler
                val viewport = handler.session.viewport
                val target = secondary as DragTarget
                val worldPoint = (target.shape as ShapeGroup).frame().inverse()
                    .apply(viewport.toWorld(extra as ScreenPoint))
                val grabOffset = target.grabOffset
                val rotation = target.rotation
                val position = Vectors.add(
                    worldPoint,
                    if (rotation != null) Transforms.rotate(rotation, grabOffset) else grabOffset
                )
                val shape = target.shape
                for (item in (shape as ShapeGroup).bodies()) {
                    (item as WorldBody).body().state.setPosition(position)
                }
                val frame = shape.frame()
                if (DragRules.isMirrored(handler.session, frame)) {
                    for (item in (shape as ShapeGroup).bodies()) {
                        (item as WorldBody).body().state.setPosition(Transforms.negate(position))
                    }
                }
                Done.INSTANCE
            }
        }
    }
}

// The helper names this class was written with.
private val Done = object {
    // Every branch of invoke returns this value, which is Unit.
    val INSTANCE = Unit
}

private val StringOps = object {
    // take leaves strings of 90 characters or fewer unchanged.
    fun truncate(length: Int, text: String) = text.take(length)
}

private val ListOps = object {
    fun <T> take(list: List<T>, count: Int) = list.take(count)
    fun join(items: Iterable<*>, separator: String, prefix: String?, postfix: String?, transform: (Any?) -> Any?) =
        items.joinToString(separator, prefix ?: "", postfix ?: "") { transform(it).toString() }
    fun <T> append(list: List<T>, item: T) = list + item
}

/** The "rated" event's parameter: where the rating came from ("big" stars, "small" button). */
private class ValueParams(val analytics: Analytics, val value: String, val kind: Int) : (Bundle) -> Any? {
    /**
     * Only value goes into the bundle, as p1; analytics and kind take no part.
     */
    override fun invoke(bundle: Bundle) {
        bundle.putString("p1", value)
    }
}

private val LevelSession.game get() = host

/** Opens the app's store page, then runs what follows the rating. */
private fun MainGameActivityHelper.openStore(then: () -> Any?) {
    // The follow-up runs as soon as openStorePage returns.
    Helpers.openStorePage(this)
    then()
}

// The library-scroll names of kind 3, over the library panel (BoardView) that holds them.
private val LevelSession.viewport get() = worldObjects
private val LevelSession.scroller get() = worldObjects
/** The library panel's left edge: drags right of it scroll the panel. */
private val BoardView.edge get() = bounds.left
private val BoardView.position get() = scrollOffset
private fun BoardView.scrollBy(amount: Float) = scroll(amount)
/** DragSession2 keeps the panel's scroll offset at the pick in width and the pick's y in height. */
private val DragStart.offset get() = width
private val DragStart.startY get() = height
private fun LevelSession.redraw() = LevelSession.markDirty(this)

/** A solution that could not be applied. */
private class Failure(val exception: Throwable)

private var LevelSession.buttons
    get() = hudItems
    set(value) { hudItems = value }

private val AnimSpec = object {
    fun textButton(session: LevelSession, resId: Int, y: app.hint.AnimSpec, size: app.hint.SizeHolder, x: app.hint.AnimSpec?, onClick: Function1<*, *>) =
        MenuUtils.createIconLabel(session, resId, y, size, x, onClick as (Any?) -> Any?, 120)
    fun x(value: Double) = MenuUtils.createSize(value)
    fun size(value: Double) = MenuUtils.createSpacing(value)
}

private typealias Callback = (Any?) -> Any?
private typealias Action = () -> Any?
private val Analytics.game get() = activity
private fun Analytics.logEventWithParams(name: String, filler: (Bundle) -> Any?) = logEvent(name, filler)
private fun com.solderio.global.AppData.setRateOpened(value: Boolean) { isRateOpened = value }

// The board drag's names. A group's frame stands at the group's centre, the origin its bodies
// share; the program's frames neither turn nor mirror, as its bodies keep world coordinates.
private class Frame(val shift: Vector) {
    /**
     * Frames only shift: the inverse negates the shift, and apply adds the shift to a point.
     */
    fun inverse() = Frame(CloseUtils.negateVector(shift))
    fun apply(point: Point2) = point.plus(shift)
}
/**
 * The shift runs from the origin to the group's centre, so the inverse frame turns a world point
 * into one relative to that centre.
 */
private fun ShapeGroup.frame() = Frame(Point2(0.0, 0.0).vectorTo(shape.center))
private fun ShapeGroup.bodies() = shapes
private fun BoardView.toWorld(point: ScreenPoint) = session.cameraSettings.screenToWorld(point)
private val DragTarget.shape get() = node
/** From the finger to the group's centre, with the zoom's correction (TouchItem keeps it reversed). */
private val DragTarget.grabOffset get() = CloseUtils.negateVector(pendingPath?.let { CloseUtils.addVectors(it, pose) } ?: pose)
/** SceneUtils.onMove turns the grab offset with the piece, so no turn is left to give it here. */
private val DragTarget.rotation: Double? get() = null
private fun WorldBody.body() = self
private val physics.Particle.state get() = shape
/** Each body stands at its frame's origin when the drag step starts, so setting it moves it so far. */
private fun geom.Shape.setPosition(position: Point2) = translate(Point2(0.0, 0.0).vectorTo(position))
private val Vectors = object {
    fun add(point: Point2, offset: Vector) = point.plus(offset)
}
private val Transforms = object {
    // Keeps the vector's length and adds angle to its direction.
    fun rotate(angle: Double, vector: Vector) = vector.withAngle(vector.angle + angle)
    fun negate(point: Point2) = Point2(-point.x, -point.y)
}
private val DragRules = object {
    fun isMirrored(session: LevelSession, frame: Frame) = false
}
