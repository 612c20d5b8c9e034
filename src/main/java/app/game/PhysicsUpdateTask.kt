package app.game

import app.board.MoveHandler
import app.runtime.TaskHolder
import app.render.ShapeProvider
import app.util2.CoreUtils
import com.solderio.global.GameUtils
import com.solderio.global.LevelSession
import com.solderio.global.VPos
import geom.Point2
import kotlin.jvm.internal.Ref
import kotlin.math.sign

/**
 * Performs one animation step: drags the shape toward its target point and turns it toward the
 * target angle, then continues the animation.
 */
class PhysicsUpdateTask(
    val moveToTarget: Boolean,
    val rotateToTarget: Boolean,
    val shape: ShapeProvider,
    val session: LevelSession,
    val targetPoint: Point2,
    val mover: MoveHandler,
    val start: VPos,
    val progress: Ref.FloatRef,
    val token: Any?,
    val step: Float,
    val targetAngle: Double,
    val holder: TaskHolder,
    val onDone: Function0<Any?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        if (moveToTarget) {
            // The position is interpolated from start to the target by t. For example,
            // start x 100, target x 500 and t 0.25 give 200.
            val target = GameUtils.toVPos(targetPoint, session.cameraSettings)
            val t = progress.element
            val inverse = 1 - t
            val startX = start.x * inverse
            val x = target.x * t + startX
            val startY = inverse * start.y
            val y = target.y * t + startY
            mover.onDrag(VPos(x, y), token)
            val current = progress.element
            // progress slows down to a third once the shape is close to its target
            progress.element = current + (if (current < 0.9) step else step / 3)
        }
        if (rotateToTarget) {
            val sh = shape.shape!!
            // sign yields -1, 0 or 1, so each step turns a fixed 0.05 rad toward targetAngle. The
            // turn is zero at an exact match.
            val delta = sign(CoreUtils.normalizeAngle(sh.angle - targetAngle)) * 0.05
            sh.rotate(delta)
            (holder.primary as LevelSession).aimer.angle -= delta
            session.updateSelection()
        }
        // Marks user activity so the idle timer treats the animation as interaction.
        session.host.timerState.lastInteractionTime = System.currentTimeMillis()
        val hudState = session.hudState
        hudState.dirty = true
        hudState.update(session)
        // Queues the next step with the same arguments. animateIfNeeded decides whether the
        // animation continues.
        TaskHolder.animateIfNeeded(
            session,
            progress,
            mover,
            targetPoint,
            token,
            onDone,
            targetAngle,
            start,
            step,
            holder
        )
        return Unit
    }
}

private var app.board.TimerState.lastInteractionTime: Long
    get() = lastTouchTime
    set(value) { lastTouchTime = value }
