package app.game

import app.board.MoveHandler
import app.runtime.TaskHolder
import com.solderio.global.LevelSession
import com.solderio.global.VPos
import geom.Point2
import kotlin.jvm.internal.Ref

/**
 * Defers animateIfNeeded so it can be scheduled. The progress FloatRef is shared, so its value is
 * read when the task runs, not when it is built.
 */
class PhysicsStepTask(
    val taskViewHolder: LevelSession,
    val progress: Ref.FloatRef,
    val moveHandler: MoveHandler,
    val widgetParams: Point2,
    val showHandlers: Any?,
    val animationValue: Function0<Any?>,
    val posEnd: Double,
    val settings: VPos,
    val physplayTimingWidget: Float,
    val selectedObjectPreview: TaskHolder,
) : Function0<Any?> {
    override fun invoke(): Any? {
        TaskHolder.animateIfNeeded(
            taskViewHolder,
            progress,
            moveHandler,
            widgetParams,
            showHandlers,
            animationValue,
            posEnd,
            settings,
            physplayTimingWidget,
            selectedObjectPreview
        )
        return Unit
    }
}
