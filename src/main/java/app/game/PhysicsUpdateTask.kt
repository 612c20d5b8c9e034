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
    val tableField: LevelSession,
    val palletInfo: Point2,
    val mMaterialField: MoveHandler,
    val huygensPrinciple: VPos,
    val mDxField: Ref.FloatRef,
    val showHandlers: Any?,
    val sViewField: Float,
    val posEnd: Double,
    val animationValue: TaskHolder,
    val sThreadField: Function0<Any?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        if (moveToTarget) {
            // The position is interpolated from huygensPrinciple to the target by t. For example,
            // start x 100, target x 500 and t 0.25 give 200.
            val target = GameUtils.toVPos(palletInfo, tableField.cameraSettings)
            val t = mDxField.element
            val inverse = 1 - t
            val startX = huygensPrinciple.x * inverse
            val x = target.x * t + startX
            val startY = inverse * huygensPrinciple.y
            val y = target.y * t + startY
            mMaterialField.onDrag(VPos(x, y), showHandlers)
            val current = mDxField.element
            // progress slows down to a third once the shape is close to its target
            mDxField.element = current + (if (current < 0.9) sViewField else sViewField / 3)
        }
        if (rotateToTarget) {
            val sh = shape.shape!!
            // sign yields -1, 0 or 1, so each step turns a fixed 0.05 rad toward posEnd. The turn
            // is zero at an exact match.
            val delta = sign(CoreUtils.normalizeAngle(sh.angle - posEnd)) * 0.05
            sh.rotate(delta)
            (animationValue.primary as LevelSession).aimer.angle -= delta
            tableField.updateSelection()
        }
        // Marks user activity so the idle timer treats the animation as interaction.
        tableField.host.timerState.lastInteractionTime = System.currentTimeMillis()
        val hudState = tableField.hudState
        hudState.dirty = true
        hudState.update(tableField)
        // Queues the next step with the same arguments. animateIfNeeded decides whether the
        // animation continues.
        TaskHolder.animateIfNeeded(
            tableField,
            mDxField,
            mMaterialField,
            palletInfo,
            showHandlers,
            sThreadField,
            posEnd,
            huygensPrinciple,
            sViewField,
            animationValue
        )
        return Unit
    }
}

private var app.board.TimerState.lastInteractionTime: Long
    get() = lastTouchTime
    set(value) { lastTouchTime = value }
