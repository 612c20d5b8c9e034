/*
 * Draws chain and nail graphics on an Android Canvas, filling outlines with repeating bitmap
 * textures. The functions share one Path, Paint and Matrix from GraphicsUtils and reset each one
 * before use. A shared path must therefore be drawn before calling another function here that
 * resets it. Texture placement is set by translating and rotating the shader matrix, then
 * pre-scaling it by BoardRenderer.scale. drawChainPath fills a polygon and then lays link quads
 * from buildLinkPath over it. findNextNode steps from the last solid of a chain to a joined solid
 * outside it.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import app.util2.CoreUtils

import com.solderio.global.GraphicsUtils
import com.solderio.global.ViewTransform

import geom.Point2
import geom.Polygon
import geom.Rectangle

import physics.Attachable
import physics.FixtureData

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object NailDrawer {

/**
 * Shared and mutable: brightnessMatrix resets and edits this same instance, and drawLinkSegment
 * concatenates onto it, so its values change between calls.
 */
val identityMatrix = ColorMatrix(
    floatArrayOf(
        1f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f
    )
)

/**
 * Returns identityMatrix itself, so any earlier result is overwritten; a caller must not keep it
 * across calls. Entries 4, 9 and 14 are the additive offsets for R, G and B in the 4×5 row-major
 * matrix, so brightness 20 adds 20 to each colour channel on the 0–255 scale and leaves alpha
 * unchanged.
 */
@JvmStatic fun brightnessMatrix(brightness: Float): ColorMatrix = identityMatrix.apply {
    reset()
    this.array[4] = brightness
    this.array[9] = brightness
    this.array[14] = brightness
}

fun drawNailShape(
    canvas: Canvas, bitmap: Bitmap, cornerRadius: Double, size: Float, nailRadius: Float,
    x: Float, y: Float, alpha: Int, colorFilter: ColorMatrixColorFilter?,
    paint: Paint = ShapeDrawer.strokePaint,
    isCircular: Boolean = false, usingTranslation: Boolean = false
) {
    // In the circular case the side is filled from textured wedges drawn here, and the single fill
    // further down is skipped.
    if (isCircular) {
        val step = (PI.toFloat() * 0.1f)
        // Counts how many steps of π/10 fit in 4π, about 40.
        val iteration = (4 * PI / step).toInt()

        // drawNailSegment uses this value as a pixel offset for the shader translation, not as an
        // angle: −size·cornerRadius·√2/2.
        val startAngle = -size * cornerRadius.toFloat() * 0.70710677f

        // first segment starts at -3π/4
        drawNailSegment(
            size, canvas, x, y, nailRadius, step, bitmap, colorFilter, alpha,
            startAngle, -2.356194490192345.toFloat()
        )

        val startOffset = CoreUtils.normalizeAngle(-cornerRadius)

        for (i in 0 until iteration) {
            // For example, with startOffset 0 and i = 13 this gives π/2 − 1.3π ≈ −2.51, which lies
            // inside the range; i = 9 gives −0.4π, which is skipped. The range is π wide, so about
            // ten wedges pass.
            val drawStartAngle = PI / 2 - startOffset - i * step
            // only segments between -3π/4 and -7π/4 are drawn
            if (drawStartAngle <= -2.356194490192345 && -5.497787143782138 <= drawStartAngle) {
                drawNailSegment(
                    size, canvas, x, y, nailRadius, step, bitmap, colorFilter, alpha,
                    startAngle, drawStartAngle.toFloat()
                )
            }
        }
    }

    // Any wedges are already drawn, so resetting the shared path here loses nothing.
    val imagePath = GraphicsUtils.sharedPath
    imagePath.reset()
    // The x and y distance from the centre to the 45° point on a circle of radius size; size 10
    // gives about 7.07.
    val radius = size * 0.70710677f
    // The outline joins the base circle around (x, y) to a copy shifted up-left by nailRadius,
    // forming the visible side band of the nail.
    imagePath.moveTo(x - radius, y + radius)
    imagePath.rLineTo(-nailRadius, -nailRadius)
    if (usingTranslation) {
        // With translation the shifted half is closed by two straight edges instead of an arc.
        imagePath.rLineTo(0f, -size)
        imagePath.rLineTo(size, 0f)
    } else {
        val square = RectF(
            (x - size - nailRadius), (y - size - nailRadius),
            (x + size - nailRadius), (y + size - nailRadius)
        )
        // Starts at 135° and sweeps clockwise to −45° on the shifted circle; arcTo first draws a
        // line from the current point to the arc's start.
        imagePath.arcTo(square, 135f, 180f)
    }
    imagePath.lineTo(x + radius, y - radius)
    // Returns counter-clockwise along the base circle from −45° to 135°, ending where the outline
    // began.
    imagePath.arcTo(
        RectF(x - size, y - size, x + size, y + size), -45f, -180f
    )
    if (!isCircular) {
        val shader = GraphicsUtils.sharedPaint
        shader.reset()
        shader.textAlign = Paint.Align.LEFT
        val bitmapShader = BitmapShader(
            bitmap,
            Shader.TileMode.REPEAT,
            Shader.TileMode.REPEAT
        )

        val mShaderMatrix = GraphicsUtils.sharedMatrix
        mShaderMatrix.reset()
        // Moves the texture origin along the diagonal, to (x + offset, y − offset).
        val offset = -(size * cornerRadius * 0.70710677f).toFloat()
        mShaderMatrix.setTranslate(x + offset, y - offset)
        mShaderMatrix.preRotate(-45f)

        if (BoardRenderer.scale != 1f) {
            // Pre-scaling is applied before the rotation and translation, so tiles follow the
            // board zoom while the origin stays where it was set.
            mShaderMatrix.preScale(BoardRenderer.scale, BoardRenderer.scale)
        }
        bitmapShader.setLocalMatrix(mShaderMatrix)
        shader.shader = bitmapShader
        shader.colorFilter = colorFilter
        shader.alpha = (alpha)
        canvas.drawPath(imagePath, shader)
    }

    // The stroke is drawn in every case, including over the circular wedges.
    canvas.drawPath(imagePath, paint)
}

/**
 * The sweepAngle argument is the wedge's start angle in math convention, and step is its sweep.
 * Each wedge runs from the base circle to the shifted circle and back, and is filled with its own
 * texture placement.
 */
fun drawNailSegment(
    size: Float, canvas: Canvas, x: Float, y: Float, nailRadius: Float,
    step: Float, bitmap: Bitmap, colorFilter: ColorMatrixColorFilter?,
    alpha: Int, startAngle: Float, sweepAngle: Float
) {
    // sweepAngle − π/20 is the middle of a π/10 wedge. For sweepAngle −3π/4 and size 10,
    // sin(−1.05π) ≈ 0.156, and multiplying by 7.07 gives about 1.1.
    val pathOffset = sin(sweepAngle - (PI / 4).toFloat() - PI.toFloat() * 0.05f) * size *
            0.70710677f * 1.0f
    val nail = GraphicsUtils.sharedPath
    nail.reset()
    // The y coordinate is subtracted because screen y grows downward; for the same reason the arc
    // below starts at the negated angle.
    nail.moveTo(cos(sweepAngle) * size + x, y - sin(sweepAngle) * size)
    nail.rLineTo(-nailRadius, -nailRadius)
    nail.arcTo(
        RectF(
            x - size - nailRadius, y - size - nailRadius,
            x + size - nailRadius, size + y - nailRadius
        ),
        -Math.toDegrees(sweepAngle.toDouble()).toFloat(),
        Math.toDegrees(step.toDouble()).toFloat()
    )
    nail.rLineTo(nailRadius, nailRadius)
    nail.close()
    val shader = GraphicsUtils.sharedPaint
    shader.reset()
    shader.textAlign = Paint.Align.LEFT
    val bitmapShader = BitmapShader(
        bitmap,
        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
    )

    val mShaderMatrix = GraphicsUtils.sharedMatrix
    mShaderMatrix.reset()
    mShaderMatrix.setTranslate(
        x + startAngle - pathOffset,
        y - startAngle - pathOffset
    )
    // Rotates by +45°, the opposite direction from the −45° in drawNailShape.
    mShaderMatrix.preRotate(45f)

    if (BoardRenderer.scale != 1f) {
        mShaderMatrix.preScale(BoardRenderer.scale, BoardRenderer.scale)
    }
    bitmapShader.setLocalMatrix(mShaderMatrix)
    shader.shader = bitmapShader
    shader.colorFilter = colorFilter
    shader.alpha = (alpha)
    canvas.drawPath(nail, shader)
}

/**
 * Fills the polygon with a texture aligned to its first edge and strokes it with chainPaint. It
 * then draws link quads on top: two adjacent sides with opposite brightness shifts for a
 * Rectangle, or every non-redundant edge for other polygons.
 */
@JvmStatic fun drawChainPath(
    canvas: Canvas, shape: Polygon, x: Float, y: Float, bitmap: Bitmap,
    size: Float, viewTransform: ViewTransform, chainPaint: Paint,
    colorFilter: ColorMatrix?
) {
    val edges = shape.edges()
    val firstEdge = edges.first()
    val firstX = viewTransform.toScreenX(firstEdge.x0)
    val firstY = viewTransform.toScreenY(firstEdge.y0)
    val alpha = BoardRenderer.alpha
    val startPoints = edges.map { it.startPoint() }
    val angle = CoreUtils.normalizeAngle(firstEdge.angle())

    val path = GraphicsUtils.sharedPath
    path.reset()

    val buffer = viewTransform.worldToScreen(startPoints[0])
    path.moveTo(buffer.x, buffer.y)
    // Appending the first point closes the ring back to its start.
    for (point in (startPoints.drop(1) + startPoints.first()).map { viewTransform.worldToScreen(it) }) {
        path.lineTo(point.x, point.y)
    }

    // The x and y arguments shift the whole drawing in screen space after the world-to-screen
    // mapping.
    path.offset(x, y)
    val paint = GraphicsUtils.sharedPaint
    paint.reset()
    paint.textAlign = Paint.Align.LEFT
    paint.style = Paint.Style.FILL
    colorFilter?.apply { paint.colorFilter = ColorMatrixColorFilter(colorFilter) }
    val background = BitmapShader(
        bitmap,
        Shader.TileMode.REPEAT,
        Shader.TileMode.REPEAT
    )
    val mShaderMatrix = GraphicsUtils.sharedMatrix
    mShaderMatrix.reset()
    mShaderMatrix.setTranslate(firstX + x, firstY + y)
    // The edge angle is negated because screen y is flipped, which keeps the tiles parallel to the
    // first edge.
    mShaderMatrix.preRotate(-Math.toDegrees(firstEdge.angle()).toFloat())
    if (BoardRenderer.scale != 1f) {
        mShaderMatrix.preScale(BoardRenderer.scale, BoardRenderer.scale)
    }
    background.setLocalMatrix(mShaderMatrix)
    paint.shader = background
    paint.alpha = (alpha)
    // path and paint are the shared path and paint. Both must be drawn here, before
    // drawLinkSegment resets them.
    canvas.drawPath(path, paint)
    canvas.drawPath(path, chainPaint)
    if (shape is Rectangle) {
        // brightness shift grows with the distance of the angle from the nearest diagonal
        val ratio = abs(angle - PI / 4) / (PI / 2)
        val whole = ratio.toInt().toDouble()
        val below = abs(ratio - whole)
        val above = abs(ratio - (whole + 1))

        val adjust = (if (below > above) above else below).toFloat() * 50
        val referencePoints =
            ShapeDrawer.pickRotatedPoints(startPoints, angle)
        val anchor = referencePoints[0]
        val sharedPoint = referencePoints[1]
        // The two links share referencePoints[1]; one is darkened by adjust and the other
        // lightened by the same amount.
        drawLinkSegment(
            viewTransform,
            size,
            canvas,
            viewTransform,
            chainPaint,
            x,
            y,
            colorFilter,
            bitmap, alpha,
            anchor, sharedPoint, 0f - adjust
        )
        drawLinkSegment(
            viewTransform,
            size,
            canvas,
            viewTransform,
            chainPaint,
            x,
            y,
            colorFilter,
            bitmap, alpha,
            referencePoints[1], referencePoints[2], 0f + adjust
        )
    } else {
        // These links get brightness 0, so only the caller's filter applies to them.
        val filteredLines = ShapeDrawer.removeRedundantPoints(shape)
        for (line in filteredLines) {
            drawLinkSegment(
                viewTransform,
                size,
                canvas,
                viewTransform,
                chainPaint,
                x,
                y,
                colorFilter,
                bitmap,
                alpha,
                line.startPoint(),
                line.endPoint(),
                0f
            )
        }
    }
}

/**
 * view builds the quad and viewTransform places the texture; every caller in this object passes
 * the same transform for both. The quad is the shared path, which is reset by buildLinkPath.
 */
fun drawLinkSegment(
    view: ViewTransform,
    strokeSize: Float,
    canvas: Canvas,
    viewTransform: ViewTransform,
    chainPaint: Paint,
    x: Float,
    y: Float,
    colorFilter: ColorMatrix?,
    bitmap: Bitmap,
    alpha: Int,
    linkStartPoint: Point2,
    linkEndPoint: Point2,
    brightness: Float
) {
    val path =
        buildLinkPath(linkStartPoint, linkEndPoint, view, strokeSize)
    path.offset(x, y)
    val translation = viewTransform.worldToScreen(linkStartPoint)
    val angle = linkStartPoint.angleTo(linkEndPoint)
    val linkPaint = GraphicsUtils.sharedPaint
    linkPaint.reset()
    linkPaint.textAlign = Paint.Align.LEFT
    val bMatrix = brightnessMatrix(brightness)
    // postConcat applies the caller's matrix after the brightness shift. The result goes back into
    // the shared identityMatrix.
    colorFilter?.let { bMatrix.postConcat(it) }
    linkPaint.colorFilter =
        ColorMatrixColorFilter(bMatrix)
    linkPaint.shader = GraphicsUtils.createTileShader(
        bitmap,
        TransformAction(
            translation, x,
            y, angle
        )
    )
    linkPaint.alpha = (alpha)
    canvas.drawPath(path, linkPaint)
    canvas.drawPath(path, chainPaint)
}

/**
 * Draws the bitmap itself rather than a shader fill. It is centred between anchor's first corner
 * and handle's end point and rotated about its own centre. dark replaces colorFilter when it is
 * present.
 */
fun drawRotatedBitmap(
    canvas: Canvas, bitmap: Bitmap, viewTransform: ViewTransform, anchor: Rectangle,
    handle: Rectangle, w: Float, offset: Float, h: Float, rotationRadians: Double,
    colorFilter: ColorMatrix?, swap1st2nd: Boolean, dark: ColorMatrix?
) {
    val mShaderMatrix = GraphicsUtils.sharedMatrix
    mShaderMatrix.reset()

    val upperLeftCorner = anchor.firstCorner()

    // midpoint
    val center = viewTransform.worldToScreen(
        Point2(
            (handle.endX + upperLeftCorner.x) / 2.0,
            (handle.endY + upperLeftCorner.y) / 2.0
        )
    )

    // Places the w×h box so that its centre sits on center, with offset shifting it up-left on
    // both axes.
    val cornerX = center.x - w / 2f - offset
    val cornerY =
        center.y - h / 2f - offset

    mShaderMatrix.setTranslate(cornerX, cornerY)
    mShaderMatrix.preRotate(
        -Math.toDegrees(rotationRadians).toFloat() + 90f + ((if (swap1st2nd) -1 else 0) * 180f),
        w / 2f, h / 2f
    )

    GraphicsUtils.scaleToSize(mShaderMatrix, bitmap, w, h)

    val paint = GraphicsUtils.sharedPaint
    paint.reset()
    paint.textAlign = Paint.Align.LEFT
    (dark ?: colorFilter)?.let {
        paint.colorFilter = ColorMatrixColorFilter(it)
    }
    canvas.drawBitmap(bitmap, mShaderMatrix, paint)
}

/**
 * Looks only at the joints of the last solid and returns the first other-end anchor whose solid is
 * not already in the chain. It returns null when there is none; an empty chain makes last() throw.
 */
fun findNextNode(chain: FixtureData): Attachable? {
    val solids = chain.solids
    val actual = solids.last()
    return actual.joints.firstNotNullOfOrNull { j ->
        val other =
            if (j.secondAnchor.solid == actual) {
                j.firstAnchor
            } else j.secondAnchor
        if (other != null) {
            if (!solids.contains(other.solid)) {
                other
            } else null
        } else null
    }
}

/**
 * Builds a quad from start to end, offset by (−linkWidth, −linkWidth) in screen pixels, so the
 * width runs along the diagonal rather than perpendicular to the link. It returns the shared path,
 * which stays valid only until the next reset.
 */
fun buildLinkPath(
    startPoint: Point2,
    endPoint: Point2,
    view: ViewTransform, linkWidth: Float
): Path {
    val path = GraphicsUtils.sharedPath
    path.reset()
    val start = view.worldToScreen(startPoint)
    path.moveTo(start.x, start.y)
    path.lineTo(start.x - linkWidth, start.y - linkWidth)
    val end = view.worldToScreen(endPoint)
    path.lineTo(end.x - linkWidth, end.y - linkWidth)
    path.lineTo(end.x, end.y)
    val close = view.worldToScreen(startPoint)
    path.lineTo(close.x, close.y)
    return path
}
}

// The names findNextNode reads a chain and its joints by.
private val FixtureData.solids: List<physics.Solid> get() = members
private val physics.Solid.joints: List<physics.Joint> get() = pairs
