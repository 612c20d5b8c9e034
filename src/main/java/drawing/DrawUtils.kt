package drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession

/**
 * Debug text drawn over a level frame (BoardRenderer.drawFrame): the frame time, and a few numbers
 * of the session.
 */
object DrawUtils {
    /** The time the frame is drawn, in the bottom-left corner. */
    @JvmStatic
    fun drawFrameInfo(canvas: Canvas) {
        val paint = textPaint(20.0f)
        canvas.drawText(System.currentTimeMillis().toString(), 10.0f, canvas.height - 10.0f, paint)
    }

    /** The body count, the steps of the simulation and the screen size, in the top-left corner. */
    @JvmStatic
    fun drawDebugInfo(canvas: Canvas, session: LevelSession) {
        val paint = textPaint(session.zoom * 0.015f)
        val simulation = session.getSimulation()
        val text = "bodies " + simulation.scheduler.items.size + ", steps " + simulation.state.count +
            ", " + session.zoom.toInt() + "x" + session.baseHeight.toInt()
        canvas.drawText(text, 10.0f, paint.textSize * 1.5f, paint)
    }

    private fun textPaint(size: Float): Paint {
        val paint = GraphicsUtils.sharedPaint
        paint.reset()
        paint.textAlign = Paint.Align.LEFT
        paint.isAntiAlias = true
        paint.textSize = size
        paint.color = Color.BLACK
        return paint
    }
}
