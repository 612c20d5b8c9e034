/*
 * Packs one call to TaskHolder.animateIfNeeded and its ten arguments into a no-argument function,
 * so that the call can be posted and run later. invoke passes the stored values unchanged and in
 * the same order, then returns Unit.
 */
package app.game

import app.board.MoveHandler
import app.runtime.TaskHolder
import com.solderio.global.LevelSession
import com.solderio.global.VPos
import geom.Point2
import kotlin.jvm.internal.Ref

class PhysicsStepTask(
    val session: LevelSession,
    val progress: Ref.FloatRef,
    val moveHandler: MoveHandler,
    val targetPoint: Point2,
    val token: Any?,
    val onDone: Function0<Any?>,
    val targetAngle: Double,
    val start: VPos,
    val step: Float,
    val holder: TaskHolder,
) : Function0<Any?> {
    override fun invoke(): Any? {
        TaskHolder.animateIfNeeded(
            session,
            progress,
            moveHandler,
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
