package app.game

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import app.hint.AnimatedItem
import app.hint.CircleNode as Knob
import app.hint.ButtonWidget as Widget
import app.game.MainGameActivityHelper as GameContext
import app.hint.CanvasDrawable
import app.hint.TextEffects
import app.game.ApplyRuleAction as WidgetAction
import kotlinx.coroutines.launch
import com.google.firebase.database.DataSnapshot as Choice
import app.game.DispatchAction as UiAction
import util.AppUtils
import com.solderio.R
import com.solderio.createDriveService
import com.solderio.global.GameUtils
import com.solderio.global.LevelSession
import com.solderio.runInBackground
import com.solderio.showWelcomeMessage
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import app.board.MoveHandler as BodyBatch
import app.board.DragSession2 as IdSnapshot
import geom.Vector as Transform
import physics.Solid as Body
import physics.ObjectContainer as PhysicsWorld
import com.solderio.PhysplayUserInfo
import app.game.PinType as JointType
import app.render.BoardRenderer as JointStyles
import app.render.JointShape
import app.render.SingleSource
import app.util3.Helpers
import app.motion.SimulatorScheduler
import com.solderio.JointLibObj
import geom.Circle
import physics.JointParams
import physics.Strand

/**
 * step picks the branch, and each branch casts target, payload and p1 to its own types, so a
 * mismatched pairing throws ClassCastException.
 */
class GameFlowCallback(
    val step: Int,
    val target: Any?,
    val payload: Any?
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (step) {
            0 -> {
                val result = p1 as GoogleSignInAccount
                val game = target as GameContext
                game.hideSystemUi()
                // Sign-in only goes ahead with the drive.appdata scope granted, an unexpired
                // result, a non-null intent and an account.
                if (!result.grantedScopes.contains(Scope("https://www.googleapis.com/auth/drive.appdata")) ||
                    result.isExpired || (payload as Intent?) == null || result.account == null) {
                    GameContext.eventLogger.logEvent("signin_failed_perm")
                    showWelcomeMessage(game, GameUtils.getFormattedString(R.string.drive_err_perm), true)
                } else {
                    showWelcomeMessage(game, GameUtils.getFormattedString(R.string.configuring_online), false)
                    val startTime = System.currentTimeMillis()
                    val showSuccess = DelayedAction(startTime, game)
                    val onReadyForSync = SignInResultHandler(game, 0)
                    val onChooseSave = SignInFailureHandler(startTime, game)
                    val driveService = createDriveService(game)
                    // If no Drive service can be created, the failure is logged and an error is shown.
                    if (driveService != null) {
                        runInBackground(DriveSyncTask(driveService, game, onChooseSave, true, onReadyForSync, showSuccess))
                    } else {
                        GameContext.eventLogger.logEvent("signin_failed_drive")
                        showWelcomeMessage(game, GameUtils.getFormattedString(R.string.drive_err_perm), true)
                    }
                }
            }
            1 -> {
                val result = p1 as AnimatedItem
                val session = target as LevelSession
                val z = payload as Widget
                session.widgets = session.widgets - z
                session.animatedItems = session.animatedItems - result
                val startButton = TextEffects.createButton(session, R.string.start_level_message, 0.32f, 0.04f, 16)
                session.widgets = session.widgets + startButton
                val onStart = StartAction(session, 2)
                val game = session.game
                // Without the music file, onStart is handed to the background load job; otherwise
                // it runs at once. The label's delayed action is scheduled either way.
                if (!AppUtils.trackFile(game.activity, 1).exists()) {
                    GameContext.eventLogger.logEvent("music_start_load")
                    TaskScopes.start(
                        TaskScopes.scopeOf(ContextSupport.combine(TaskDispatchers.background, MusicLoadErrorHandler.instance)),
                        MusicLoadJob(game, onStart, null)
                    )
                } else {
                    onStart()
                }
                session.postDelayed(1600L, WidgetAction(session, startButton, 0))
            }
            2 -> {
                val result = p1 as Choice
                val map = payload as ChoiceTarget
                val onSettled = UiAction(8, map, result)
                (target as GameContext).runOnUi(onSettled)
            }
            3 -> {
                val result = p1 as Choice
                val label = payload as String
                val onSettled = UiAction(7, result, label)
                (target as GameContext).runOnUi(onSettled)
            }
            6 -> {
                val matrix = p1 as Matrix
                val knob = target as Knob
                // Top-left of the knob's bounding square; the bitmap height is then scaled to the
                // knob's diameter.
                matrix.setTranslate(knob.centerX() - knob.radius(), knob.centerY() - knob.radius())
                val scale = knob.radius() * 2 / (payload as Bitmap).height
                matrix.preScale(scale, scale)
            }
            7 -> {
                val result = payload as IdSnapshot
                val session = target as LevelSession
                val activeWorld = result.lastId
                session.lastBodyId = activeWorld
                LevelSession.refreshState(session)
            }
            8 -> {
                val world = p1 as PhysicsWorld
                val map = target as ArrayList<Body>
                map.forEach { item: Body ->
                    world.addBody(item)
                    // userData is created when absent so the cast below cannot meet null.
                    item.setUserData(item.userData() ?: PhysplayUserInfo())
                    (item.userData() as PhysplayUserInfo).userPlaced = true
                    item.shape().applyTransform(payload as Transform)
                }
            }
            9 -> {
                val world = (target as BodyBatch).session
                val currentPhysics = world.lastBodyId
                val ids = (payload as ArrayList<Body>).map { it.getId() }
                // lastBodyId never decreases. The payload list must be non-empty, since max()
                // throws on an empty list.
                world.lastBodyId = kotlin.math.max(currentPhysics, ids.max())
            }
            else -> {
                val resolvedSet = target as LinkedHashSet<Any?>
                // Cleared first so the set holds only this pass's results.
                resolvedSet.clear()
                val session = payload as LevelSession

                val actorsToCheck = session.world().physics.bodies().filter {
                    (it.userData() as PhysplayUserInfo?)?.userPlaced == true
                }

                // bodies that touch only active bodies with a non-negative contact depth
                actorsToCheck.forEach { actor ->
                    val touching = actor.contacts().any { contact ->
                        contact.bodies().all { t -> t.isActive() } &&
                            contact.points().any { point -> point.depth >= 0.0 }
                    }
                    if (touching) {
                        resolvedSet.add(EditorItems.ofBody(actor))
                    }
                }

                // bodies overlapping another active body of a different kind
                actorsToCheck.forEach { a1 ->
                    session.world().physics.bodies().forEach { a2 ->
                        if (a1 != a2 && a2.isActive()) {
                            val kind = a1.kind()
                            // Bodies of the same non-null kind are skipped; a null kind matches
                            // nothing, so such a body is tested against every active body.
                            if (!(kind != null && kind == a2.kind()) && Collisions.intersects(a1.shape(), a2.shape())) {
                                resolvedSet.add(EditorItems.ofBody(a1))
                            }
                        }
                    }
                }

                session.joints.forEach { wj ->
                    wj.attachTo(session.world().physics)
                    val lib = wj.libObj
                    val nail = JointType.nail
                    // a nail is loose unless four probe points around it all lie inside the pinned body
                    val looseNail = if (lib.type == nail) {
                        val pinned = wj.first
                        val goodNail = if (pinned != null) {
                            val w2 = (pinned.value as Body).shape()
                            val circle = wj.anchorShape as? Circle
                            val inside: Boolean? = if (circle != null) {
                                // Probe distance is half the radius for wide styles and a tenth
                                // otherwise.
                                val reach = ((if (JointStyles.isWide(lib.style)) 0.5f else 0.1f) * circle.radius).toDouble()
                                val center = lib.position()
                                listOf(
                                    center.plus(VecMath.fromPolar(reach, 0.0)),
                                    center.plus(VecMath.fromPolar(reach, 3.141592653589793)),
                                    center.plus(VecMath.fromPolar(reach, 1.5707963267948966)),
                                    center.plus(VecMath.fromPolar(reach, -1.5707963267948966))
                                ).all { w2.contains(it) }
                            } else {
                                // A non-circular anchor yields null, which makes a nail count as
                                // loose.
                                null
                            }
                            inside == true
                        } else {
                            false
                        }
                        !goodNail
                    } else {
                        false
                    }

                    val first = wj.first
                    if (first != null && !looseNail) {
                        val second = wj.second
                        // A joint stays out of the set only when both ends exist, differ (or it is
                        // a nail), it is not a loose nail, and neither end is a spring.
                        if (second != null && ((first.value as Body?) != (second.value as Body?) || lib.type == nail)) {
                            val firstIsSpring = (wj.first?.value as Body?)?.kind()?.name == "spring"
                            if (!firstIsSpring) {
                                val secondIsSpring = (wj.second?.value as Body?)?.kind()?.name == "spring"
                                if (!secondIsSpring) {
                                    return@forEach
                                }
                            }
                        }
                    }
                    resolvedSet.add(wj)
                }
            }
        }
    }
}

// GameFlowCallback's names for members that stand under other names in the session and the hub.
private var LevelSession.widgets: List<CanvasDrawable>
    get() = uiControls
    set(value) { uiControls = value }
private var LevelSession.animatedItems: List<AnimatedItem>
    get() = hudItems
    set(value) { hudItems = value }
private val LevelSession.game get() = host
private fun GameContext.runOnUi(task: () -> Any?) = postOnMain(task)
private fun Knob.centerX() = centerX
private fun Knob.centerY() = centerY
private fun Knob.radius() = radius

/** Kind 2's payload: the callback that receives the solutions read from the snapshot. */
private typealias ChoiceTarget = (Any?) -> Any?

// Kind 1's names: accepting the music offer switches the music on and starts it, as the music button
// does; without the first track, tracks 1 to 3 are downloaded in the background (loadTrack, errors to
// HttpFetch's handler) and onStart follows track 1 on the main thread.
private fun StartAction(session: LevelSession, kind: Int): () -> Unit =
    { session.engine.setMusicEnabled(true); session.host.startMusic() }
private object TaskScopes {
    fun scopeOf(context: kotlin.coroutines.CoroutineContext) = CoroutineScope(context)
    fun start(scope: CoroutineScope, job: suspend CoroutineScope.() -> Unit) = scope.launch(block = job)
}
private object ContextSupport {
    fun combine(a: kotlin.coroutines.CoroutineContext, b: kotlin.coroutines.CoroutineContext) = a + b
}
private object TaskDispatchers {
    val background = Dispatchers.IO
}
private object MusicLoadErrorHandler {
    val instance = scope
}
private fun MusicLoadJob(game: GameContext, onStart: () -> Unit, completion: Nothing?): suspend CoroutineScope.() -> Unit =
    { loadTrack(game, onStart) }

// Kinds 7-9's names (a piece picked from the library and put back): the snapshot's last id is the
// drag's body id at the pick, the world is the simulation's object container, a body's transform is
// the offset it moves by, and a placed body is marked as the player's (inLib).
private val IdSnapshot.lastId get() = startTime
private fun LevelSession.Companion.refreshState(session: LevelSession) = notifyChanged(session)
private fun PhysicsWorld.addBody(body: Body) = addObject(body)
private fun Body.userData() = getUserData()
private fun Body.shape() = getShape()
private fun geom.Shape.applyTransform(offset: Transform) = translate(offset)
private var PhysplayUserInfo.userPlaced: Boolean
    get() = inLib
    set(value) { inLib = value }

// The placement check's names (the last branch, run by LevelSession.updateSelection): the world's
// bodies are the simulation's, a body's contacts are its strands (the points their segments, the
// depth a segment's length), an active body one the simulation moves (not fixed), a body's kind its
// fixture group, the joints the board's joint shapes (their ends the bodies updateEndpoints finds,
// the anchor their outline), a wide nail a bearing (BoardRenderer.isInRange of its params), and a
// flagged body is marked by its single-body group.
private fun LevelSession.world() = getSimulation()
private val app.motion.Simulator.physics get() = scheduler
private fun SimulatorScheduler.bodies(): List<Body> = items
@Suppress("UNCHECKED_CAST")
private fun Body.contacts() = getOrdered() as List<Strand>
private fun Strand.bodies(): List<Body> = listOf(endA, endB)
private fun Strand.points() = segments
private val physics.ThreadSegment.depth get() = length
private fun Body.isActive() = !isFixed()
private fun Body.kind() = getFixture()
// Two shapes intersect when they overlap deeper than the contact depth the solver lets pass without
// force (ThreadSegment: ten time steps), so pieces laid end to end, which share an edge, do not: two
// polygons when the middle of their common part (the corners of each inside the other and their
// edges' crossings) lies that deep inside both, planks laid across each other too; a circle when a
// corner (its centre) of one lies that far inside the other.
private object Collisions {
    fun intersects(a: geom.Shape, b: geom.Shape): Boolean {
        if (a is geom.Polygon && b is geom.Polygon) {
            val common = a.vertices().filter { b.contains(it) } + b.vertices().filter { a.contains(it) } +
                a.edges().flatMap { edge -> b.edges().mapNotNull { edge.intersect(it) } }
            if (common.isEmpty()) return false
            val x = common.sumOf { it.x } / common.size
            val y = common.sumOf { it.y } / common.size
            val d = 10.0 * world.WorldHolder.state.timeScale
            return listOf(geom.Point2(x + d, y), geom.Point2(x - d, y), geom.Point2(x, y + d), geom.Point2(x, y - d))
                .all { a.contains(it) && b.contains(it) }
        }
        return Helpers.overlaps(a, b) && (inside(a, b) || inside(b, a))
    }
    private fun inside(a: geom.Shape, b: geom.Shape) = Helpers.keyPoints(a).any { point ->
        val center = a.center
        val distance = Math.hypot(center.x - point.x, center.y - point.y)
        val k = Math.min(1.0, 10.0 * world.WorldHolder.state.timeScale / distance)
        b.contains(geom.Point2(point.x + (center.x - point.x) * k, point.y + (center.y - point.y) * k))
    }
}
private object EditorItems {
    fun ofBody(body: Body) = SingleSource(body)
}
private val LevelSession.joints get() = levelObjects
private fun JointShape.attachTo(scheduler: SimulatorScheduler) = updateEndpoints(scheduler)
private val JointShape.libObj get() = jointObj
private val JointShape.first get() = startPoint
private val JointShape.second get() = endPoint
private val JointShape.anchorShape get() = shape
private val app.runtime.TaskHolder.value get() = primary
private val JointLibObj.style get() = params
private fun JointLibObj.position() = nailPoint()
private fun JointStyles.isWide(params: JointParams?) = isInRange(params)
private object VecMath {
    fun fromPolar(value: Double, angle: Double) = geom.Vectors.polar(value, angle)
}
