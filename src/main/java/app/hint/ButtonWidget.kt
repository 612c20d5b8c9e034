package app.hint

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession

/**
 * Text label shown in the session's uiControls: centred on x × zoom, standing on y × baseHeight,
 * at most size × baseHeight tall, its text at the panels' size times scale, on a wavy glowing
 * backdrop. The shrink-out (TextEffects.spawnRemovable) swaps it for copies with a smaller scale.
 */
data class ButtonWidget(
    @JvmField val session: LevelSession,
    @JvmField val text: String,
    @JvmField val y: Float = 0.5f,
    @JvmField val x: Float = 0.5f,
    @JvmField val size: Float = 0.04f,
    @JvmField val scale: Float = 1f,
) : Decoration {

    /**
     * The form TextEffects' Java factories call: y, x and size, two slots that every call fills
     * with 0 and null (nothing in the tree gives them a meaning), the scale, and a defaults mask
     * whose bit 128 stands for the scale slot: set, the scale is the default 1.
     */
    constructor(
        session: LevelSession, text: String, y: Float, x: Float, size: Float,
        @Suppress("UNUSED_PARAMETER") slot5: Int, scale: Float,
        @Suppress("UNUSED_PARAMETER") slot7: Any?, defaults: Int
    ) : this(session, text, y, x, size, if (defaults and 128 != 0) 1f else scale)

    /** The same label at another scale. */
    fun withScale(scale: Float): ButtonWidget = copy(scale = scale)

    companion object {
        /** TextEffects' shrink step: a copy at the given scale (the other slots keep theirs). */
        @JvmStatic
        fun copyWith(widget: ButtonWidget, @Suppress("UNUSED_PARAMETER") slot: Float, scale: Float, @Suppress("UNUSED_PARAMETER") defaults: Int) =
            widget.withScale(scale)
    }

    override fun draw(canvas: Canvas) {
        // Laid out as TextEffects lays out its panels (buildLayout): the panels' text size,
        // wrapped to the room the screen leaves on both sides of x, and shrunk in steps of 0.9
        // while it is taller than size × baseHeight. As the panels stand on their y (HintFunction
        // 0), the label ends at y, clear of a button its caller places below it.
        val room = 2 * minOf(x, 1 - x) * 0.95f
        val layout = TextEffects.buildLayout(text, session, room, size, Paint.Align.LEFT, scale)
        layout.paint.color = TextEffects.outlineColor
        val lineWidth = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
        val pad = layout.paint.textSize * 0.5f
        val width = lineWidth + 2 * pad
        val height = layout.height + pad
        val centerX = x * session.zoom
        val bottom = y * session.baseHeight
        val rect = RectF(centerX - width / 2, bottom - height, centerX + width / 2, bottom)
        val paint = GraphicsUtils.sharedPaint
        paint.reset()
        paint.isAntiAlias = true
        // The backdrop's waves follow the text, so a label keeps its shape from frame to frame.
        val path = MenuUtils.wavyRectPath(rect, text.hashCode().toLong())
        paint.shader = MenuUtils.createGradient(session, MenuUtils.glowColor, GraphicsUtils.WHITE, 0L, 8)
        paint.alpha = 204
        paint.maskFilter = BlurMaskFilter(0.02f * session.zoom * scale + 0.01f, BlurMaskFilter.Blur.NORMAL)
        canvas.drawPath(path, paint)
        // Each line is centred on x.
        layout.paint.textAlign = Paint.Align.CENTER
        for (line in 0 until layout.lineCount) {
            val words = text.substring(layout.getLineStart(line), layout.getLineEnd(line)).trimEnd()
            canvas.drawText(words, centerX, rect.top + pad / 2 + layout.getLineBaseline(line), layout.paint)
        }
    }
}
