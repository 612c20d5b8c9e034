/*
 * Scales the bitmap into place with GraphicsUtils.scaleToSize using x and y, then draws it on the
 * given canvas. Mode 0 looks up the current level and, on levels whose backgroundId is "brick",
 * draws through a brightness colour filter. Every other drawMode draws with a plain Paint.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import com.solderio.LevelInfo
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelProgress

class BitmapDrawer(
    val bitmap: Bitmap,
    val x: Float,
    val y: Float,
    val drawMode: Int
) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        when (this.drawMode) {
            0 -> {
                val matrix = Matrix()
                GraphicsUtils.scaleToSize(matrix, this.bitmap, this.x, this.y)
                // The !! requires a current level state whenever mode 0 draws; with none, this
                // throws a NullPointerException.
                val info: LevelInfo = LevelProgress.currentLevelState()!!.levelInfo
                val paint = if (info.backgroundId == "brick") {
                    // brick levels draw the bitmap through a brightness filter
                    NailDrawer.brightnessMatrix(40.0f).let { paint ->
                        Paint().also { p ->
                            p.setColorFilter(ColorMatrixColorFilter(paint))
                        }
                    }
                } else {
                    // A null Paint makes Canvas.drawBitmap draw with default settings.
                    null
                }
                canvas.drawBitmap(this.bitmap, matrix, paint)
            }
            else -> {
                val matrix = Matrix()
                GraphicsUtils.scaleToSize(matrix, this.bitmap, this.x, this.y)
                canvas.drawBitmap(this.bitmap, matrix, Paint())
            }
        }
    }
}
