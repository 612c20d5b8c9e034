package game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession
import geom.Circle
import geom.Polygon
import physics.Solid

/**
 * Debug drawing over a level frame (BoardRenderer.drawFrame): the outline of every body, and the
 * status line the simulation's reports leave in the session's levelKey (TutorialHandler kind 18).
 */
object DebugOverlay {
    /** Strokes the world outline of each body in the simulation. */
    @JvmStatic
    fun drawBodies(canvas: Canvas, session: LevelSession) {
        val t = session.cameraSettings
        val paint = GraphicsUtils.sharedPaint
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.0f
        paint.color = Color.MAGENTA
        for (body in session.getSimulation().scheduler.items) {
            val shape = (body as Solid).shape
            if (shape is Circle) {
                canvas.drawCircle(t.toScreenX(shape.x), t.toScreenY(shape.y), t.toViewWidth(shape.radius), paint)
            } else if (shape is Polygon) {
                val path = GraphicsUtils.sharedPath
                path.reset()
                for ((i, point) in shape.vertices().withIndex()) {
                    val pos = t.worldToScreen(point)
                    if (i == 0) path.moveTo(pos.x, pos.y) else path.lineTo(pos.x, pos.y)
                }
                path.close()
                canvas.drawPath(path, paint)
            }
        }
    }

    /** The last simulation report (step rates and counters), at the bottom of the screen. */
    @JvmStatic
    fun drawSteps(canvas: Canvas, session: LevelSession) {
        val paint = GraphicsUtils.sharedPaint
        paint.reset()
        paint.textAlign = Paint.Align.LEFT
        paint.isAntiAlias = true
        paint.textSize = session.zoom * 0.012f
        paint.color = Color.BLACK
        canvas.drawText(session.levelKey, 10.0f, session.baseHeight - paint.textSize * 2.5f, paint)
    }
}
