/*
 * Draws level items onto an Android Canvas: drawItem dispatches by item kind, drawNode decides
 * whether a shape group is drawn at all, and drawShape paints one group. drawShape first builds an
 * optional color matrix, which blinks for hovered groups and pulses for control objects, then
 * picks a path by material and geometry: a cached stone bitmap for granite polygons, a cached
 * pre-rendered bitmap or a direct chain path for other polygons, a tiled disc for rotating
 * circles, or a cached sprite with soft-body squash for other circles. Cached bitmaps live in
 * ImageCache maps keyed by the body id, so an image made once is reused until its entry is
 * removed. Drawing reuses GraphicsUtils.sharedMatrix and sharedPaint, and each step resets them
 * first so no setting carries over between draws.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log

import com.solderio.PhysplayUserInfo

import com.solderio.global.BitmapHelper
import com.solderio.global.GameUtils
import com.solderio.global.GraphicsUtils
import com.solderio.global.ImageCache
import com.solderio.global.LevelProgress
import com.solderio.global.LevelSession
import com.solderio.global.ViewTransform
import com.solderio.global.IconResource


import app.game.BallType
import app.game.MainGameActivityHelper
import app.game.MaterialTypes

import app.util2.ErrorLogger

import physics.Solid
import physics.FontSpec
import physics.Rotation
import physics.SoftDeform

import world.WorldView

import geom.Point2
import geom.Polygon
import geom.Rectangle
import geom.Circle
import geom.Line
import geom.Vectors

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Holds no per-level state of its own; the only shared values are the two outline paints and the
 * thread name lists, which are the same instances for every caller.
 */
object ShapeDrawer {

/**
 * Draws one item by its runtime type; Identifiable kinds other than the three below are ignored.
 */
internal fun drawItem(p: LevelSession, canvas : Canvas, z : Identifiable) {
    when (z) {
        is ShapeGroup -> {
            val u = z

            // The body is drawn before BoardRenderer.drawLevelNails so the nails end up painted
            // over it.
            drawNode(p, canvas, u, 2)

            BoardRenderer.drawLevelNails(canvas, u, p)
        }
        is ImageShape -> {
            val p1 = z
            val t = p.cameraSettings
            val a = p1.image

            // The bitmap is requested at the image's size in view pixels; when getNamedBitmap
            // returns null nothing is drawn for this image.
            val f3 = t.toViewWidth(a.size)

            val bitmap = p.simulator.getNamedBitmap(a.name, f3)

            if( bitmap != null) {
                // The bitmap height converted back to world units is the distance b by which the
                // anchor is moved from (a.x, a.y) along the direction angle − π/2.
                val b = t.toWorldWidth(bitmap.height.toFloat())

                val e1 = a.angle
                val e2 = Math.PI / 2

                val e = Vectors.polar(b, e1 - e2)

                val b1 = GraphicsUtils.sharedMatrix

                // The pre* calls apply to bitmap points before the translation, so each point is
                // first shifted left by the bitmap width, then rotated by 180° minus the image
                // angle, and only then moved to the anchor.
                b1.reset()

                GraphicsUtils.setTranslation(b1, t.worldToScreen(Point2(a.x, a.y).plus(e)))

                b1.preRotate(-e1.toDegrees().toFloat() + 180f)

                b1.preTranslate(
                    -bitmap.width.toFloat(),
                    0F)

                with (GraphicsUtils.sharedPaint) {
                    reset()
                    textAlign = Paint.Align.LEFT
                    isAntiAlias = true
                }

                canvas.drawBitmap(bitmap, b1, GraphicsUtils.sharedPaint)
            }
        }
        is JointShape -> {
            val q = z

            // Only joints without a start point get a nail drawn here; the others draw nothing in
            // this method.
            if( q.startPoint == null) {
                val a = q.jointObj

                val u = a.nailPoint()
                val r = GameUtils.toVPos(u, p.cameraSettings)

                val a1 = BoardRenderer.scale
                // The nail size is the value BoardRenderer.toSeconds gives for the world view,
                // turned into pixels and multiplied by the current scale; z4 is true only at scale
                // 1.
                val f3 = GameUtils.toPixels(BoardRenderer.toSeconds(p.cameraSettings.worldView), p.cameraSettings) * a1
                val z4 = (BoardRenderer.scale == 1F)

                val contains = p.hovered.contains(z)

                BoardRenderer.drawNailDefault(canvas, r, f3, p.simulator, 4, a.params, z4, contains, 128)
            }
        }
        else -> {}
    }
}

/**
 * Default outline paint, returned by getPaintFor for every material except cherry and walnut;
 * changing it changes every outline drawn with it.
 */
@JvmField val strokePaint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.STROKE
    color = Color.GRAY
    strokeWidth = 2f
}

/**
 * Returned as is by getThreadNames; doubleThreadNames holds two of these same names.
 */
@JvmField val threadNames = listOf<String>("thread", "denseThread",
    "threadDouble",
    "threadDoubleLib")

val doubleThreadNames = listOf("threadDouble",
    "threadDoubleLib")

/**
 * The second color and width assignments replace the first ones, so this paint ends up dark gray
 * with width 0.5; getPaintFor uses it for cherry and walnut.
 */
val highlightPaint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.STROKE
    color = Color.GRAY
    strokeWidth = 2f

    color = Color.DKGRAY
    strokeWidth = 0.5f
}

/**
 * Paints one shape group; l is the body id used as cache key, z1 allows the cached polygon bitmap,
 * v is the visible world area used for clipping, z3 marks a hovered group, i2 is passed on to
 * BoardRenderer.drawGroup and z4 turns clipping off.
 */
@JvmStatic fun drawShape(
    canvas: Canvas,
    u: ShapeGroup,
    t : ViewTransform,
    i : ImageCache,
    l : Long,
    z1: Boolean,
    v : WorldView?,
    z3: Boolean,
    i2 : Int,
    z4 : Boolean) {

    // pulse phase of a controlled object, null while it isn't pulsing
    val pulse: Float?

    val matrix: ColorMatrix?

    if( z3) {
        // The blink offset is either 0 or 0.2, so the factor alternates between 0.7 and 0.9 for
        // special kinds and between 0.8 and 1.0 for the others; at 1.0 the matrix leaves colors
        // unchanged.
        val offset = getBlinkOffset()
        matrix = if( isSpecialKind(u))
            createBrightnessMatrix(offset + 0.7F, isSpecialKind(u)) else
            createBrightnessMatrix(offset + 0.8F, isSpecialKind(u))
        pulse = null
    }
    else {
        // first() requires the group to hold at least one shape; the control flag is read from
        // that first shape's user info.
        val pi = (u.shapes.first() as Solid).userInfo as PhysplayUserInfo?

        if( pi != null && pi.controlObj) {
            // For a factor of 0.5, scaled is 0.9: red and blue are multiplied by 0.9, green by
            // 1/0.9 ≈ 1.11, and special kinds also get a green offset of (1.11 − 1) × 300 ≈ 33.
            val factor = GraphicsUtils.triangleWave(15, System.currentTimeMillis() / 100)
            pulse = factor
            val scaled = factor * 0.2F + 0.8F
            matrix = ColorMatrix(
                floatArrayOf(
                    scaled, 0F, 0F, 0F, 0F,
                    0F, 1 / scaled, 0F, 0F, if (isSpecialKind(u)) (1 / scaled - 1F) * 300 else 0F,
                    0F, 0F, scaled, 0F, 0F,
                    0f, 0f, 0f, 1f, 0f)
                )
        }
        else {
            matrix = null
            pulse = null
        }
    }

    // Only SingleSource and ChainSource groups are drawn; other ShapeGroup types fall through
    // without drawing.
    when(u) {
        is SingleSource -> {
            val n = u.node
            val w = n.shape

            val b = n.material == MaterialTypes.granite

            val b1 = i.bitmaps

            if( b && (w is Polygon)) {
                val pp = w

                val list = w.vertices()

                // The distance between vertices 0 and 2 in view pixels, rounded to a whole number,
                // sets the stone bitmap to 1.2 × f3 wide and f3 high.
                val f3 = t.toViewWidth((list[0]).distanceTo(list[2])).roundToInt().toFloat()

                val x = list[0].x
                val y = list[0].y

                // Stone bitmaps are stored in i.bitmaps under the id as a string; a stored bitmap
                // is reused as it is, even if f3 differs on a later frame.
                val key = l.toString()

                val o3 = b1[key]

                val bitmap = o3 ?: run {
                    val aCanvasDrawAction = CanvasDrawAction(
                        i,
                        f3,
                        0
                    )

                    val o = BitmapHelper.createCanvasBitmap(
                        f3 * 1.2f,
                        f3, "stone", aCanvasDrawAction
                    )

                    b1[key] = o

                    o
                }

                val b3 = GraphicsUtils.sharedMatrix

                b3.reset()

                // The matrix moves to vertex 0 shifted up-left by a tenth of f3, rotates by the
                // polygon angle, and first shifts the bitmap by f3 × 120 / 334 along its own y
                // axis.
                val f5 = f3 / 10

                b3.setTranslate(
                    t.toScreenX(x) - f5,
                    t.toScreenY(y) - f5)

                b3.preRotate(-Math.toDegrees(pp.angle).toFloat())
                b3.preTranslate(0f, f3 * -120.0F / 334)

                with (GraphicsUtils.sharedPaint) {
                    reset()
                    textAlign = Paint.Align.LEFT
                    isAntiAlias = true

                    if( matrix != null) {
                        colorFilter = ColorMatrixColorFilter(matrix)
                    }
                }

                canvas.drawBitmap(bitmap, b3, GraphicsUtils.sharedPaint)

                // Returning here keeps the generic polygon and circle paths below from drawing the
                // granite body a second time.
                return
            }

            if( w is Polygon) {
                val pp = w

                // Passing true lets an unknown material name fall back to the material named in
                // it; see getBitmapFor.
                val bitmap = getBitmapFor(n.material, i, true)

                val d = n.userInfo as PhysplayUserInfo?

                val p = if (d != null) {
                    // The same negated value is used for both axes, so a body with user info is
                    // shifted diagonally by its speed; without user info BoardRenderer.zero is
                    // used.
                    val speed = -(t.toViewWidth(d.speed) * 1.0E4 * 0.70710677F).toFloat()
                    Pair(speed, speed)
                } else BoardRenderer.zero

                val dx = p.first
                val dy = p.second

                // This view-size radius is both the padding around the cached bitmap and the
                // stroke size for the direct chain path.
                val radius = t.toViewSize(n.size)

                val l2 = i.namedCache

                val polygon = pp

                when {
                    // The cached bitmap is used only when z1 holds and the cache is valid;
                    // otherwise the entry for this id is removed, so the next cached draw rebuilds
                    // it from the current shape.
                    z1 && i.valid -> {
                        val list = polygon.vertices()

                        val p0 = t.worldToScreen(list.first())

                        val lx1: Double
                        val lx2: Double
                        val ly1: Double
                        val ly2: Double

                        // With z4 the full bounds are cached; otherwise they are clipped to the
                        // view, e.g. x from −5 to 20 with v.x0 = 0 and a view 10 wide gives lx1 =
                        // 0 and lx2 = 10, and a null v leaves the bounds unclipped.
                        if( z4) {
                            lx1 = polygon.minX()
                            lx2 = polygon.maxX()

                            ly1 = polygon.minY()
                            ly2 = polygon.maxY()
                        }
                        else {
                            // clip the cached area to the visible part of the world
                            lx1 = polygon.minX().coerceAtLeast(v?.x0 ?: Double.NEGATIVE_INFINITY)
                            lx2 = polygon.maxX().coerceAtMost(
                                v?.x0?.plus(t.worldView.width.toFloat()) ?: Double.POSITIVE_INFINITY
                            )

                            ly1 = polygon.minY().coerceAtLeast(v?.y0 ?: Double.NEGATIVE_INFINITY)
                            ly2 = polygon.maxY().coerceAtMost(
                                (v?.y0?.plus(t.height)
                                    ?: Double.POSITIVE_INFINITY))
                        }

                        // f2 and f3 are the screen offsets of the first vertex from the corner at
                        // (lx1, ly2) of the cached area, which BitmapLayerAction receives to place
                        // the polygon inside the bitmap.
                        val f2 = p0.x - t.toScreenX(lx1)
                        val f3 = p0.y - t.toScreenY(ly2)

                        val b = l2[l]

                        val b2 = b ?: run {
                            // A polygon fully outside the view gives negative extents, which are
                            // clamped to zero, so the bitmap shrinks to just radius plus the 4
                            // pixel padding on each axis.
                            val h = t.toViewWidth(if((lx2 - lx1) < 0.0) 0.0 else (lx2 - lx1))
                            val v = t.toViewWidth(if((ly2 - ly1) < 0.0) 0.0 else (ly2 - ly1))

                            val padding = 4f

                            val iLayer = BitmapLayerAction(w, p0, radius, f2, f3, bitmap, t, n, matrix)

                            val o = BitmapHelper.createCanvasBitmap(h + radius + padding, v + radius + padding, "polygon", iLayer)

                            l2[l] = o

                            o
                        }

                        with(GraphicsUtils.sharedPaint) {
                            reset()
                            textAlign = Paint.Align.LEFT
                            alpha = BoardRenderer.alpha
                        }

                        // The bitmap is placed so p0 returns to its screen position: radius and f2
                        // or f3 are subtracted, plus 2 for half the padding, then the speed shift
                        // and the global offsets are added.
                        canvas.drawBitmap(b2,
                            p0.x - radius - f2 - 2F + dx + BoardRenderer.offsetX,
                            p0.y - radius - f3 - 2F + dy + BoardRenderer.offsetY,
                            GraphicsUtils.sharedPaint)
                    }
                    else -> {
                        l2.remove(l)

                        NailDrawer.drawChainPath(canvas, polygon, BoardRenderer.offsetX + dx, dy + BoardRenderer.offsetY, bitmap, radius, t, getPaintFor(n.material), matrix)
                    }
                }
            }
            else if( w is Circle) {
                // Rotating circles are drawn fresh every frame with a tiled shader; all other
                // circles use the cached sprite in the else branch.
                val o = n.motion()

                if( o is Rotation) {
                    val a_ = w

                    val d = o.value * 1.0E4 * 0.70710677F

                    val bitmap = getBitmapFor(n.material, i, true)

                    val paint = getPaintFor(n.material)

                    val cx = t.toScreenX(a_.x)
                    val cy = t.toScreenY(a_.y)
                    val r1 = t.toViewWidth(a_.radius)

                    val filter = matrix?.let { ColorMatrixColorFilter(it) }

                    // The save here and the restore below depend on the same check, so
                    // BoardRenderer.alpha must not change between them or the canvas save stack
                    // goes out of balance.
                    if (BoardRenderer.alpha < 255) {
                        canvas.save()
                        canvas.translate(BoardRenderer.offsetX, BoardRenderer.offsetY)
                    }

                    NailDrawer.drawNailShape(
                        canvas,
                        bitmap,
                        a_.angle,
                        r1,
                        t.toViewWidth(d),
                        cx,
                        cy,
                        BoardRenderer.alpha,
                        filter,
                        paint,
                        false,
                        false)

                    with(GraphicsUtils.sharedPaint) {
                        reset()
                        textAlign = Paint.Align.LEFT
                    }

                    // The tile shader is anchored at the circle centre and rotated by the circle
                    // angle, so the texture turns with the body; a scale other than 1 also scales
                    // the tiles.
                    val bitmapShader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

                    val b3 = GraphicsUtils.sharedMatrix

                    b3.reset()

                    b3.setTranslate(cx, cy)

                    b3.preRotate(-a_.angle.toDegrees().toFloat())

                    val scale = BoardRenderer.scale

                    if (scale != 1.0f) {
                        b3.preScale(scale, scale)
                    }

                    bitmapShader.setLocalMatrix(b3)

                    with(GraphicsUtils.sharedPaint) {
                        shader = bitmapShader
                        alpha = BoardRenderer.alpha
                        colorFilter = filter
                    }

                    // The textured fill is drawn first and the material outline over it.
                    canvas.drawCircle(cx, cy, r1, GraphicsUtils.sharedPaint)

                    canvas.drawCircle(cx, cy, r1, paint)

                    if (BoardRenderer.alpha < 255) {
                        canvas.restore()
                    }
                }
                else {
                    val a_ = w

                    // Uses the same map and key format as the granite stone bitmaps, so each id
                    // has at most one entry there.
                    val key = l.toString()

                    val b = b1[key]

                    val b2 = b ?: run {
                        val d = n.material
                        val bitmapS = i.loader

                        // Pine uses the large icon when the radius in pixels divided by the scale
                        // exceeds a thirtieth of the canvas width, e.g. a 1200-pixel canvas gives
                        // 40, so a radius of 50 at scale 1 picks PINE_LARGE.
                        val r2 = when {
                            d == MaterialTypes.steel -> bitmapS.getBitmap(IconResource.STEEL, false)
                            d == BallType.BILLIARD_BALL.spec -> bitmapS.loadBitmap(IconResource.BILLIARD, false)
                            d == MaterialTypes.pineWood ->
                                bitmapS.getBitmap(
                                    if (t.toViewWidth(a_.radius) / BoardRenderer.scale > canvas.width / 30)
                                        IconResource.PINE_LARGE else IconResource.PINE, false)

                            else -> bitmapS.getBitmap(IconResource.DEFAULT, false)
                        }

                        val w1 = n.shape

                        // The sprite size comes from the node shape: a rectangle's width and
                        // height, or a circle's diameter on both axes.
                        val (s, s1) = when (w1) {
                            is Rectangle -> Pair(w1.width(), w1.height())
                            is Circle -> (w1.radius * 2).let { Pair(it, it) }
                            else -> TODO(w1.toString())
                        }

                        val f4 = t.toViewWidth(s1)
                        val f5 = t.toViewWidth(s)

                        val padding = 1F

                        val fBitmap = BitmapDrawer(r2, f5, f4, 1)

                        val o = BitmapHelper.createCanvasBitmap(f5 + padding, padding + f4, "obj", fBitmap)

                        b1[key] = o

                        o
                    }

                    // Steel sprites are drawn at angle 0, every other material at the circle
                    // angle, and billiard balls also get an overlay drawn on top.
                    val oo = if (n.material == MaterialTypes.steel) 0.0 else null

                    val billiardBall: ImageCache? = if (n.material == BallType.BILLIARD_BALL.spec) i else null

                    val b3 = GraphicsUtils.sharedMatrix

                    run {
                        val t1 = n.softDeform

                        // Without a soft deform a default SoftDeform stands in for the centre
                        // shift; the squash steps below still run only when t1 is non-null.
                        val ff = n.softDeform ?: SoftDeform()

                        // shift the centre towards the side that is pressed in
                        val deform = t.toViewWidth(ff.depth1 - ff.depth2) / 2F * 0.99f
                        val f1 = -deform * cos(ff.angle).toFloat()
                        val f2 = deform * sin(ff.angle).toFloat()

                        // Both coordinates are also moved by the same elevation-based amount, so
                        // the sprite sits diagonally up-left of the body position on screen.
                        val cx = t.toScreenX(a_.x) + f1 - t.toViewWidth(t.elevation * 0.70710677F)
                        val cy = t.toScreenY(a_.y) + f2 - t.toViewWidth(t.elevation * 0.70710677F)

                        // The glow is drawn before the sprite so the sprite covers its centre; a
                        // pulse of 0.5 gives f12 = 0.5, a radius of 1.25 × half the sprite width
                        // and a blur radius of width / 8 + 1.
                        if( pulse != null) {
                            val f12 = 1.0F - pulse

                            val radius = (0.5F * f12 + 1.0F) * (b2.width / 2F)

                            with(GraphicsUtils.sharedPaint) {
                                reset()
                                textAlign = Paint.Align.LEFT
                            }

                            GraphicsUtils.sharedPaint.color = GraphicsUtils.withAlpha(Color.GREEN, 100)

                            GraphicsUtils.sharedPaint.maskFilter =
                                BlurMaskFilter(
                                    b2.width / 4 * f12 + 1.0F, BlurMaskFilter.Blur.NORMAL)

                            canvas.drawCircle(cx, cy, radius, GraphicsUtils.sharedPaint)
                        }

                        b3.reset()

                        b3.setTranslate(cx, cy)

                        if (t1 != null) {
                            b3.preRotate(-t1.angle.toDegrees().toFloat())

                            // With depths 0.2 and 0.1 and radius 1, ratio is 0.1485, qf1 is
                            // 0.8515, w1 is 1.174 and w2 becomes 1.087; the 0.3 cap keeps qf1 at
                            // least 0.7, so w2 never exceeds 1.2.
                            val ratio = (ff.depth1 + ff.depth2) * 0.99F / a_.radius / 2F

                            // squash along the deform direction, stretch across it, both capped
                            val qf1 = 1.0F - ratio.coerceAtMost(0.3).toFloat()
                            val qf2 = if (qf1 <= 1.0F) (qf1) else (((qf1) - 1.0F) / 2 + 1f).coerceAtMost(1.2F)

                            val w1 = 1.0F / qf1
                            val w2 = if (w1 <= 1.0F) (w1) else (((w1) - 1.0F) / 2 + 1f).coerceAtMost(1.2F)

                            b3.preScale(qf2, w2)
                        }

                        val a = oo ?: a_.angle

                        if (a != 0.0 || t1 != null) {
                            // Together with the earlier rotation this squashes along the deform
                            // direction and then turns the sprite back to its own angle a.
                            b3.preRotate((t1?.angle?.let { Math.toDegrees(it) }?.toFloat() ?: 0F) - Math.toDegrees(a).toFloat())
                        }

                        // Shifting by half the sprite size centres it on (cx, cy).
                        b3.preTranslate(-b2.width / 2F, -b2.height / 2F)

                        with (GraphicsUtils.sharedPaint) {
                            reset()
                            textAlign = Paint.Align.LEFT
                            isAntiAlias = true

                            if( matrix != null) {
                                colorFilter = ColorMatrixColorFilter(matrix)
                            }
                        }

                        canvas.drawBitmap(b2, b3, GraphicsUtils.sharedPaint)

                        if (billiardBall != null) {
                            val bitmap = billiardBall.loader.getBitmap(IconResource.BILLIARD_OVERLAY, true)

                            b3.reset()

                            b3.setTranslate(cx, cy)

                            // The overlay is scaled by comparing half the sprite height with the
                            // overlay height, then centred horizontally and raised by 1.2 overlay
                            // heights in its own units.
                            GraphicsUtils.scaleUniform(
                                b3,
                                b2.height / 2F,
                                bitmap.height.toFloat()
                            )

                            b3.preTranslate(-bitmap.width / 2F, -bitmap.height * 1.2F)

                            with(GraphicsUtils.sharedPaint) {
                                reset()
                                textAlign = Paint.Align.LEFT
                                isAntiAlias = true
                            }

                            canvas.drawBitmap(
                                bitmap,
                                b3,
                                GraphicsUtils.sharedPaint
                            )
                        }
                    }
                }
            }
            else {
                // Unknown shape types are logged, play a tap sound and are reported, but nothing
                // is drawn for them.
                run {
                    val s = "cannot draw shape $w"
                    Log.e("SOLDERIO", s, null)

                    MainGameActivityHelper.sharedHelper?.playTapSound(true)

                    // report at most once every 10 seconds
                    MainGameActivityHelper.eventLogger?.run {
                        // sessionTime is updated before the report, so the next report waits the
                        // full 10 seconds even if this one throws.
                        if( GraphicsUtils.isExpired(sessionTime, 10000L)) {
                            sessionTime = System.currentTimeMillis()
                            ErrorLogger.report(s, null, this, "phys_error")
                        }
                    }
                }
            }
        }
        is ChainSource -> BoardRenderer.drawGroup(canvas, t, u.chain, i2, i, matrix)
    }
}

/**
 * Decides how one group is drawn: the active body draws the pinned target instead, a group whose
 * last shape is disabled draws nothing, and every other group goes to drawShape.
 */
fun drawNode(p: LevelSession, canvas: Canvas, u: ShapeGroup, i2 : Int) {
    val n = u.shapes.first() as Solid

    val b = (n == p.activeBody)

    if( b) {
        val g2 = p.targetBody
        BoardRenderer.drawPinned(canvas, g2, p.cameraSettings, true, p)
        return
    }

    val n1 = u.shapes.lastOrNull() as Solid?

    if( n1 != null) {
        val pi = n1.userInfo as PhysplayUserInfo?

        if( pi != null && !pi.enabled) {
            return
        }
    }

    val t = p.cameraSettings

    val oo = p.simulator
    val id = n.id

    val world = p.getSimulation().scheduler.container

    // a failed read only gets logged and counts as false
    val result = runCatching { world.isInFrozenGroup(n) }
    val error = result.exceptionOrNull()
    if (error != null) {
        Log.w("SOLDERIO", "forReadSafe, " + error.message)
    }
    val b1 = result.getOrNull()

    // The cached bitmap path is allowed only for bodies in a frozen group that are not the
    // selected target, and only at scale 1.
    val z1 = (b1 ?: false) && u != p.selectedTarget && BoardRenderer.scale == 1.0F
    val f3 = p.cameraSettings.worldView

    val contains = p.hovered.contains(u)

    // z4 is true only when sceneMoveParams exists and isMovable is true; the drawing then skips
    // clipping to the view.
    drawShape(canvas, u, t, oo, id, z1, f3, contains, i2
        , p.levelInfo.sceneMoveParams?.isMovable == true)
}

/**
 * Returns the item cast to SingleSource, or null for every other type.
 */
@JvmStatic fun asBody(z: Identifiable): SingleSource? = if (z is SingleSource) z else null

fun getThreadNames(): List<String> = threadNames

/**
 * A solid with a fixture is wrapped as a chain around that fixture, one without as a single body.
 */
fun wrapShape(n: Solid): ShapeGroup {
    val k = n.getFixture()
    return if (k != null) ChainSource(k) else SingleSource(n)
}

/**
 * Fixture-less solids each become a SingleSource; solids that share a fixture give one ChainSource
 * per distinct fixture, so a chain is drawn once, and chains come after all single bodies.
 */
@JvmStatic fun toShapes(list: List<Solid>): List<ShapeGroup> {
    return list.filter{ it.getFixture() == null}.map{ SingleSource(it) } +
            list.mapNotNull { it.getFixture()}.distinct().map { ChainSource(it) }
}

/**
 * The material of the first shape decides; these kinds get the extra red offset when blinking and
 * the extra green offset when pulsing.
 */
internal fun isSpecialKind(u: ShapeGroup): Boolean = when ((u.shapes.first() as Solid).material) {
    MaterialTypes.walnut,
    MaterialTypes.cherry,
    BallType.BASKETBALL.spec,
    BallType.BILLIARD_BALL.spec -> true

    else -> false
}

// drops edges whose midpoint is hidden behind another edge
fun removeRedundantPoints(r: Polygon): List<Line> {
    // Each edge casts a long ray from its midpoint toward −x, +y and is kept only if no edge
    // crosses that ray more than 1% of its length from the midpoint; the edge's own hit lies at
    // the midpoint, so it never rules itself out.
    val edges = r.edges()
    return edges.fold(mutableListOf<Line>()) {
        array, it ->
        val u = it.midpoint()
        val c1 = it.length()
        if (!edges.any {
                val u1 = Line(
                    u.x, u.y, u.x - 10000000000.0, u.y + 10000000000.0, 0).intersect(it)
                u1 != null && u1.distanceTo(u) > c1 / 100
            }) {
            array.add(it)
        }
        array
    }.run {
        // When exactly two edges remain and their indices are not consecutive, e.g. 0 and 3, the
        // order is reversed to 3, 0 so the later-indexed edge comes first.
        if (size == 2 && this[0].lineIdx != this[1].lineIdx - 1) {
            this.reversed()
        } else
            this
    }
}

/**
 * Rectangles give three corners chosen by their angle; other polygons give the start points of the
 * kept edges plus the end of the last one as an open path.
 */
fun getPolygonPoints(r : Polygon): List<Point2> {
    return when (r) {
        is Rectangle -> pickRotatedPoints(r.vertices(), r.angle)
        else -> removeRedundantPoints(r).run {
            this.map{it.startPoint()} + this.last().endPoint()
        }
    }
}

private const val QUARTER_PI = PI / 4
private const val THREEQUARTER_PI = 3 * PI / 4

/**
 * The ranges are inclusive and checked in order, so a boundary such as exactly π/4 takes the first
 * match, corners 3, 0, 1; an angle of 1.0 gives corners 0, 1, 2, and NaN matches no range and
 * throws.
 */
fun pickRotatedPoints(list: List<Point2>, d: Double): List<Point2> {
    // three consecutive corners chosen by the quadrant of the angle (radians)
    return when (d) {
        in -QUARTER_PI..QUARTER_PI -> listOf(list[3], list[0], list[1])
        in QUARTER_PI..THREEQUARTER_PI -> listOf(list[0], list[1], list[2])
        in -Double.POSITIVE_INFINITY..-THREEQUARTER_PI,
        in THREEQUARTER_PI..Double.POSITIVE_INFINITY -> listOf(list[1], list[2], list[3])
        in -THREEQUARTER_PI..-QUARTER_PI -> listOf(list[2], list[3], list[0])
        else -> throw IllegalArgumentException(d.toString())
    }
}

/**
 * The wave is fed the time in tenths of a second; the offset is 0.2 while the wave is above 0.5
 * and 0 otherwise.
 */
@JvmStatic fun getBlinkOffset(): Float {
    return if (GraphicsUtils.triangleWave(6, System.currentTimeMillis() / 100) > 0.5F) 0.2F else 0.0F
}

/**
 * Red is divided by the factor while green and blue are multiplied by it; for factor 0.8 red
 * becomes × 1.25, green and blue × 0.8, and special kinds also get a red offset of 200 × 0.25 =
 * 50.
 */
fun createBrightnessMatrix(factor : Float, isSpecialKind1: Boolean): ColorMatrix {
    return ColorMatrix(
        floatArrayOf(
            1 / factor, 0F, 0F, 0F, if (isSpecialKind1) 200F * (1 / factor - 1F) else 0F,
            0F, factor, 0F, 0F, 0F,
            0F, 0F, factor, 0F, 0F,
            0f, 0f, 0f, 1f, 0f)
    )
}

/**
 * An odd i2 gives factor 0.8 and an even one 0.5, e.g. 2 gives 0.5.
 */
@JvmStatic fun createDefaultMatrix(i2: Int): ColorMatrix {
    return createBrightnessMatrix(if ((i2 and 1) == 1) 0.8f else 0.5f, false)
}

/**
 * Cherry and walnut get the thin dark highlight outline; every other material gets the gray
 * stroke.
 */
@JvmStatic fun getPaintFor(i : FontSpec): Paint =
    when (i) {
        MaterialTypes.cherry,
        MaterialTypes.walnut -> highlightPaint

        else -> strokePaint
    }

/**
 * The built-in materials map to fixed tiles and scales; any other material is read from its name.
 */
fun getBitmapFor(
    i: FontSpec,
    i1: ImageCache,
    z1: Boolean): Bitmap {

    val b = i == MaterialTypes.steel

    return when {
        b -> i1.getGridBitmap(IconResource.STEEL_TILE, 0.2F)
        i == MaterialTypes.pineWood -> i1.getGridBitmap(IconResource.PINE_TILE, 0.6F)
        i == MaterialTypes.pine2 -> i1.getGridBitmap(IconResource.PINE2_TILE, 0.2F)
        i == MaterialTypes.oak -> i1.getGridBitmap(IconResource.OAK_TILE, 0.3F)
        i == MaterialTypes.cherry -> i1.getGridBitmap(IconResource.CHERRY_TILE, 0.2F)
        i == MaterialTypes.walnut -> i1.getGridBitmap(IconResource.WALNUT_TILE, 0.2F)
        i == MaterialTypes.beech -> i1.getGridBitmap(IconResource.BEECH_TILE, 0.1F)
        else -> {
            // name format: image[:scale[:fallbackMaterial]]
            val list = i.name.split(":")

            // For a name such as "brick:.5:oak", s1 is "brick", the scale is 0.5 and s2 names the
            // fallback material oak.
            val s1 = list.first()
            val s2 = list.getOrNull(2)

            val g = IconResource(null, s1)

            // The fallback applies only when the image is neither in gridCache nor on disk; the
            // recursive call passes false, so at most one fallback step is taken before the oak
            // tile is used.
            if (!i1.gridCache.containsKey(g) && !LevelProgress.activeGame.getImageFile(s1).exists()) {
                val newMaterial = MaterialTypes.allMaterials.toList().firstOrNull { it.name == s2 }

                if (newMaterial != null) {
                    val fallback = if (z1) newMaterial else null

                    if (fallback != null) {
                        return getBitmapFor(fallback, i1, false)
                    }
                }
                return i1.getGridBitmap(
                    IconResource.OAK_TILE, 0.3F)
            }
            // A scale written as a dot and one digit is read as tenths; any other text goes
            // through toFloatOrNull, and a missing or unreadable scale gives 0.2.
            return i1.getGridBitmap(g,
                list.getOrNull(1)?.let {
                    if (it.length == 2 && it[0] == '.' && it[1].isDigit())
                        (it[1] - '0') / 10F else it.toFloatOrNull()
                } ?: 0.2F)
        }
    }
}
}

// The names this file's draw code was written with, for the model and session classes it draws.
private val Solid.userInfo: Any? get() = userData
/**
 * These aliases map the names used above onto the models' own members, e.g. size is the solid's
 * width and motion() returns its type.
 */
private val Solid.size: Double get() = width
private fun Solid.motion() = type
private val Rotation.value: Double get() = width
private fun Double.toDegrees(): Double = Math.toDegrees(this)
private val ViewTransform.elevation: Double get() = ballsZWidth
private val ViewTransform.height: Float get() = visibleHeight
private val LevelSession.hovered get() = highlightedJoints
/**
 * loader returns the cache's level helper, whose loadBitmap backs getBitmap.
 */
private val ImageCache.loader: MainGameActivityHelper get() = level
private fun MainGameActivityHelper.getBitmap(icon: IconResource, mutable: Boolean): Bitmap = loadBitmap(icon, mutable)
