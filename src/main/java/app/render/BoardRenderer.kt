/*
 * Draws one frame of the level board onto an Android Canvas, and also provides geometry helpers
 * that score how two shapes touch or overlap. drawFrame drives the drawing. It advances the
 * gravity-based smoothing shift and the camera, fills the background, then draws links, thread
 * groups, shadows, bodies, nails, joint overlays, HUD, guides and debug text in a fixed order. Any
 * Throwable thrown during the scene is caught, so a failed frame shows a message and a throttled
 * report. The object fields are shared mutable state: smoothX/smoothY carry the camera lag between
 * frames, and alpha, offsetX and offsetY are changed for a faded ghost copy and must go back to
 * 255/0, because the sprite, icon and nail helpers read them. computeInteraction,
 * computeLineScore, getWallAngle and computeTotalInteraction return signed contact scores, and
 * hasPath searches Ordering links depth-first.
 */
package app.render

import com.solderio.R
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import com.solderio.PhysplayUserInfo
import com.solderio.global.BitmapHelper
import com.solderio.global.GameUtils
import com.solderio.global.GraphicsUtils
import com.solderio.global.IconResource
import com.solderio.global.ImageCache
import com.solderio.global.LevelProgress
import com.solderio.global.LevelSession
import com.solderio.global.VPos
import com.solderio.global.ViewTransform
import drawing.DrawUtils
import app.board.SceneUtils
import app.game.GameUtils as DebugOverlay
import app.game.HelpFlow
import app.game.LabelLayout
import app.game.MainGameActivityHelper
import app.game.PinType
import app.game.ScaledSample
import app.game.TutorialHandler
import game.Slowdown
import geom.Circle
import geom.Line
import geom.Point2
import geom.Vectors
import geom.Polygon
import geom.Rectangle
import geom.Shape
import app.util2.ErrorLogger
import physics.Attachable
import physics.FixtureData
import physics.Joint
import physics.JointParams
import physics.Solid
import app.util3.Helpers
import app.hint.ButtonWidget
import app.hint.MenuUtils
import app.hint.AnimatedItem
import app.util.SupportUtils
import app.util2.CoreUtils
import app.serial.support.CloseUtils
import world.WorldView
import app.game.Analytics

object BoardRenderer {
    /**
     * Divides the rope bitmap width in getRopeBitmap. Cached rope bitmaps are keyed only by width,
     * so changing this later does not rebuild existing entries.
     */
    @JvmField var scale:Float = 1.0.toFloat()
    /**
     * Added to positions by drawSprite and drawLevelNails. drawFrame sets offsetX/offsetY to the
     * negated smoothing shift while drawing a ghost copy, then sets them back to 0.
     */
    @JvmField var offsetX:Float = 0.0.toFloat()
    @JvmField var offsetY:Float = 0.0.toFloat()
    /**
     * Current smoothed camera shift in pixels. updateSmoothing moves it by a limited step each
     * frame, and drawFrame and drawPinned subtract it.
     */
    @JvmField var smoothX:Float = 0.0.toFloat()
    @JvmField var smoothY:Float = 0.0.toFloat()

    val zero:Pair<Float, Float> = Pair(0.0f, 0.0f)
    /**
     * Target of updateSmoothing when gravity has zero magnitude, so the shift eases back to the
     * origin.
     */
    val noForce:Pair<Float, Float> = Pair(0.0f, 0.0f)

    /**
     * Paint alpha (0..255) applied by drawJoint, drawSprite, drawIcon and drawLevelNails.
     * drawFrame lowers it for ghost copies and must restore 255 afterwards, or every later draw
     * stays faded.
     */
    @JvmField var alpha:Int = 255

    /**
     * Returns a signed angle describing which side of polygon p0 the circle p1 touches, or 0 when
     * they are farther apart than the margins p2/p3 allow. The magnitude peaks at π/2 when the
     * nearest contact direction lies on the diagonal at -π/4 or 3π/4. It falls to 0 at the split
     * angles π/4 and -3π/4.
     */
    fun getWallAngle(p0:Polygon, p1:Circle, p2:Double, p3:Double):Double {

            // Bounding-box rejection, with each side widened by one of the two margins.
            if (p0.maxX() < p1.minX() - p3
                || p1.maxX() < p0.minX() - p2
                || p0.maxY() < p1.minY() - p2
                || p1.maxY() < p0.minY() - p3) {
                return 0.0
            }

            val u0 = SupportUtils.toPoint(p1)
            // The fold carries (closest distance, direction angle), starting from (MAX_VALUE, 0),
            // so the first real candidate always replaces it.
            val u1 = p0.edges().fold( Pair<Double, Double>(Double.MAX_VALUE, 0.0) ,
                { it:Pair<Double, Double>, line ->
                    val u = line.startPoint()
                    val d1 = u.distanceTo(u0)

                    // An edge's start vertex is a candidate only when it is strictly closer than
                    // the best so far.
                    val p_1 = if (d1 < it.first) Pair(d1, u0.angleTo(u)) else it

                    val u2 = line.perpendicularFoot(u0)
                    val d2 = u0.distanceTo(u2)
                    // The perpendicular foot counts only if it lies on the segment, meaning its
                    // distance to each endpoint is at most the edge length. Otherwise the vertex
                    // result is kept.
                    val p_2 = if (d2 < p_1.first && u2.distanceTo(u) <= line.length() && u2.distanceTo(line.endPoint()) <= line.length()) {
                        Pair(d2, StrictMath.atan2(u2.y - u0.y, u2.x - u0.x))
                    } else {
                        p_1
                    }
                    p_2
                }
            )

            // Example: margins 0.1 and 0.1 with radius 0.5 give a cut-off of 1.2 × 0.7 = 0.84.
            // Anything farther scores 0.
            if (u1.first > (p2 + p3 + p1.radius) * 1.2) {
                return 0.0
            }

            val angle = u1.second

            // Directions in (-3π/4, π/4) give a positive result measured from -π/4, and the rest
            // give a negative one measured from 3π/4. For example, angle 0 gives |π/2 − π/4| =
            // +π/4, angle -π/4 gives +π/2, and angle π gives −π/4.
            if (angle < (Math.PI / 4.0) && angle > -(Math.PI * 3.0 / 4.0)) {
                return +Math.abs(Math.PI / 2 - Math.abs(CoreUtils.normalizeAngle(angle - (-Math.PI / 4.0))))
            } else {
                return -Math.abs(Math.PI / 2 - Math.abs(CoreUtils.normalizeAngle(angle - (Math.PI * 3.0 / 4.0))))
            }
    }

    /**
     * Scores how the outline of p1, shifted by p3 (x minus, y plus), crosses the edges of p0. The
     * result is 1.0 for a real crossing or for p0's centre enclosed. It is a sum of 0.1-weighted
     * small crossings near the outline's two end vertices, or 0. With p4 set and p1 a Rectangle,
     * the first vertex is dropped before the outline is built.
     */
    fun computeLineScore(p0:Polygon, p1:Polygon, p2:ViewTransform, p3:Double, p4:Boolean):Double {
        // Box rejection; the margin p3 widens only two of the four comparisons.
        if (p0.maxX() < p1.minX() - p3
            || p1.maxX() < p0.minX()
            || p0.maxY() < p1.minY()
            || p1.maxY() < p0.minY() - p3) {
                return 0.0
            }

            val poly1 = ShapeDrawer.getPolygonPoints(p1)
            val poly1Shift = (if (p4 && p1 is Rectangle) poly1.drop(1) else poly1)
            val poly1_ = ArrayList<Line>()
            // previous starts at the unshifted first vertex, so segment 0 is a stub from that
            // vertex to its shifted copy. The final add joins the last shifted vertex back to the
            // unshifted last vertex. The result is an open chain; the closing edge is tested
            // separately below.
            var previous = poly1Shift[0]
            for (vertex in poly1Shift) {
                val u = Point2(vertex.x - p3, vertex.y + p3)
                poly1_.add(Line(previous, u, 0))
                previous = u
            }
            poly1_.add(Line(previous, poly1Shift.last(), 0))

            var score = 0.0
            walls@ for (wall in p0.edges()) {
                for (i in poly1_.indices) {
                    val u = wall.intersect(poly1_[i]) ?: continue
                    // The tolerance is 1% of the world view width. For example, a width of 20
                    // gives 0.2.
                    val precisionMeters:Double = (p2.worldView.width.toFloat() / 100).toDouble()
                    // A crossing on an end stub counts as full contact only if it is farther than
                    // the tolerance from that end vertex. Otherwise it adds at most 0.1. For
                    // example, 0.1 away with tolerance 0.2 adds 0.05.
                    if (i == 0) {
                        val d = u.distanceTo(poly1Shift[0])
                        if (d > precisionMeters) {
                            score = 1.0
                            break@walls
                        }
                        score += 0.1 * (d / precisionMeters).coerceAtMost(1.0)
                    } else if (i == poly1_.size - 1) {
                        val d = u.distanceTo(poly1Shift.last())
                        if (d > precisionMeters) {
                            score = 1.0
                            break@walls
                        }
                        score += 0.1 * (d / precisionMeters).coerceAtMost(1.0)
                    } else {
                        // Any crossing of an inner segment is full contact and ends both loops at
                        // once.
                        score = 1.0
                        break@walls
                    }
                }
            }

            val u0 = p0.center
            if (score == 0.0) {
                // no crossing: the polygon center may still lie fully inside the outline
                if (poly1_.isEmpty() || poly1_.all { it.isWithinAngle(u0) }) {
                    // The closing edge from the last vertex back to the first must also have the
                    // centre within its angle before the centre counts as enclosed.
                    if (Line(poly1Shift.last(), poly1Shift.first(), 0).isWithinAngle(u0)) {
                        return 1.0
                    }
                }
            }
            return score
    }

    /**
     * Transform point in an object frame to a view frame.
     * */
    fun transformPoint(w_:Rectangle, x:Double, y:Double, cos:Double, sin:Double):Point2 {
        // u is the rectangle's start point. Example: cos 0 and sin 1 map the local point (1, 0) to
        // (u.x, u.y − 1).
        val u = w_.start()

        // rotate by cos, sin, and translate to u

        return Point2(sin * y + (cos * x + u.x), cos * y + u.y - sin * x)
    }

    /**
     * Splits a time span into equal sub-steps. It removes two frames, but never drops below half
     * the elapsed time. It then divides into the fewest chunks no longer than maxFrame and caps
     * the chunk at half the span, so there are at least two steps. Example: frame 1, maxFrame 3,
     * elapsed 10 gives a = 8, ceil(8/3) = 3, and a step of 2.667. Elapsed 4 gives a = 2 and a step
     * of 2, capped to 1.
     */
    fun computeStep(frame:Double, maxFrame:Double, elapsed:Double):Double {
        var a = elapsed - frame * 2
        val min = elapsed / 2
        if (a < min) {
            a = min
        }
        val computed = a / Math.ceil(a / maxFrame)
        val atMost = a / 2
        return if (computed > atMost) atMost else computed
    }

    /** Computes preferred size of spring in the view units
     * */
    fun computeSpringLength(pinInfo:BodyGroup, transform:ViewTransform): Float {
        // Collects the solids at both anchors of every joint of every body in the group.
        // firstAnchor may be null, and listOfNotNull drops it.
        val attachedJoints = pinInfo.bodies
            .map { wall -> wall.joints() }
            .flatten()
            .map { joint -> listOfNotNull(joint.firstAnchor?.solid, joint.secondAnchor?.solid) }
            .flatten()

        // The first attached solid that has no fixture and a Circle shape. Only whether one exists
        // matters here.
        val sensor = attachedJoints.find { jointPart ->
            jointPart.fixture == null && jointPart.shape is Circle
        }

        if (sensor != null && sensor.shape() != null) {
            // With such a solid, the spring length is a fixed fraction of ballsZWidth converted to
            // pixels. Without one it is 0, so callers do not shift their points.
            return GameUtils.toPixels((transform.ballsZWidth * 0.70710677f).toDouble(), transform)
        }
        return 0.0f
    }

    /**
     * Builds the screen polyline for drawing a body group for the given targetEdge (a draw mode),
     * or returns null when this type draws nothing in that mode. The thread types fall out of the
     * when to the code below. "stick" and "denseThread" return directly. Any other type throws.
     */
    fun createGroupPoints(pinInfo:BodyGroup, transform:ViewTransform, targetEdge:Int) : List<VPos>? {
        val type = pinInfo.type
        val bodies = pinInfo.bodies
        when (type) {
            "threadDouble", "thread", "threadDoubleLib" -> {
            }
            "stick" -> {
                // Stick: the first body's start, the midpoint of each junction between neighbours,
                // then the last body's end. Three bodies give 1 + 2 + 1 = 4 points.
                val head = listOf(
                    transform.toVPos((bodies.first().shape() as Rectangle).start())
                )
                val mids = bodies.zipWithNext { first, second ->
                    val end = (first.shape() as Rectangle).end()
                    val start = (second.shape() as Rectangle).start()
                    transform.toVPos(Point2((start.x + end.x) / 2, (start.y + end.y) / 2))
                }
                return head + mids + transform.toVPos((bodies.last().shape() as Rectangle).end())
            }
            "denseThread" -> {
                val spring = computeSpringLength(pinInfo, transform)
                val points = bodies.map { wall ->
                    transform.toVPos((wall.shape() as Rectangle).start()).shifted(-spring)
                }
                val summary = points + transform.toVPos(getDenseEnd(pinInfo, false)!!).shifted(-spring)
                // The dense thread is drawn only in mode 2. getDenseEnd must find an external
                // attachment here, or the !! throws.
                return if (targetEdge == 2) summary else null
            }
            else -> throw IllegalStateException(type)
        }

        // Here first() returns secondAnchor and second() returns firstAnchor (see the aliases at
        // the end). So min and max are the thicknesses of the solids at opposite ends of the
        // body's two joints. In mode 2 this type returns null at the end.
        if (type == "threadDoubleLib") {
            if (targetEdge != 2) {
                if (bodies.size != 1) {
                    throw IllegalArgumentException("more than 1 is not supported")
                }
                val gp = ArrayList<VPos>()
                val min = transform.toViewSize(bodies[0].joints()[0].first().solid().thickness())
                val max = transform.toViewSize(bodies[0].joints()[1].second()!!.solid().thickness())
                // Produces four points per body, in the order secondAnchor then firstAnchor of
                // joint 0, and the same for joint 1. threadOffset reads the list size before each
                // add, so the offsets step from min to max.
                for (i in 0 until bodies.size) {
                    val wall = bodies[i]
                    val j = wall.joints()[0]
                    gp.add(transform.worldToScreen(j.secondAnchor.position).add(threadOffset(targetEdge, min, gp, max)))
                    gp.add(transform.worldToScreen(j.firstAnchor!!.position).add(threadOffset(targetEdge, min, gp, max)))
                    val j2 = wall.joints()[1]
                    gp.add(transform.worldToScreen(j2.secondAnchor.position).add(threadOffset(targetEdge, min, gp, max)))
                    gp.add(transform.worldToScreen(j2.firstAnchor!!.position).add(threadOffset(targetEdge, min, gp, max)))
                }
                return gp
            }
        } else {
            // u is the sideways offset for this mode, and null means no line. "thread" draws only
            // in mode 2. The other type draws in mode 1, offset by the next node's width, and in
            // mode 3 with no offset, because the when tests targetEdge − 1.
            val u:Float? = if (type == "thread") {
                if (targetEdge == 2) 0.0.toFloat() else null
            } else {
                when (targetEdge - 1) {
                    0 -> transform.toViewSize(NailDrawer.findNextNode(pinInfo)!!.solid.width)
                    2 -> 0.0.toFloat()
                    else -> null
                }
            }
            if (u != null) {
                val spring = computeSpringLength(pinInfo, transform)
                // Every point moves by the mode offset plus the spring length.
                val shift = -u - spring
                var points:List<VPos> = ArrayList<VPos>().also { list ->
                    for (part in bodies) {
                        val rect = part.shape() as? Rectangle
                        list.addAll(listOf(
                            transform.toVPos(rect!!.start()).shifted(shift),
                            transform.toVPos(rect.end()).shifted(shift)
                        ))
                    }
                }
                val start = getDenseEnd(pinInfo, true)
                val startPos = if (start != null) transform.toVPos(start).shifted(shift) else null
                val end = getDenseEnd(pinInfo, false)
                val endPos = if (end != null) transform.toVPos(end).shifted(shift) else null
                // The first and last points are replaced by the external attachment points when
                // getDenseEnd finds them, so the line reaches what the thread is tied to. Two
                // bodies still give 4 points.
                if (startPos != null) {
                    points = listOf(startPos) + points.drop(1)
                }
                if (endPos != null) {
                    return points.dropLast(1) + endPos
                }
                return points
            }
        }
        return null
    }

    /**
     * In mode 1, interpolates the offset by how many points are already listed: size 0 gives −min,
     * and size 3 gives −max. Example: min 2, max 5, size 1 gives −(3 × 1/3 + 2) = −3. All other
     * modes give 0.
     */
    fun threadOffset(targetEdge:Int, min:Float, list:ArrayList<VPos>, max:Float):Float {
        if (targetEdge == 1) {
            return -((max - min) * (list.size / 3.0F) + min)
        }
        return 0.0F
    }

    /** Moves the smoothed camera shift towards the gravity direction by a limited step. */
    fun updateSmoothing(p:LevelSession) {
        // The normaliser grows with the square root of the container's lowBound. For example,
        // 40000 gives 2 × 2 = 4.
        val size = Math.sqrt(p.getSimulation().scheduler.container.lowBound / 10000.0) * 2
        val gravity = p.getSimulation().scheduler.container.extentB
        val target:Pair<Float, Float> = if (gravity.value == 0.0) {
            noForce
        } else {
            // The target is proportional to gravity over that normaliser, scaled by unit/30, with
            // x negated so the view leans against the pull.
            Pair(
                -(gravity.x / size * (p.unit / 30f)).toFloat(),
                (gravity.y / size * (p.unit / 30f)).toFloat()
            )
        }
        // Each axis moves toward its target by at most unit/300 per call. Example: unit 1200 gives
        // a step of 4, so a target of 10 from 0 takes the values 4, 8, then 10.
        val step = p.unit / 300
        var dx = target.first - smoothX
        if (dx >= 0.0f) {
            if (dx > step) dx = step
        } else {
            if (dx < -step) dx = -step
        }
        smoothX += dx
        var dy = target.second - smoothY
        if (dy >= 0.0f) {
            if (dy > step) dy = step
        } else {
            if (dy < -step) dy = -step
        }
        smoothY += dy
    }

    /**
     * Draws the onboarding guide in the new design only: a growing dotted line from the control
     * object to the nearest point on the target body, with an arrowhead. When the two are already
     * close, it instead blinks arrows at the control and selected bodies. It returns early while
     * any library body is in the HUD, when something is selected, or when a HUD item is visible
     * and the hint value is not 0.
     */
    fun drawGuideDots(canvas:Canvas, p:LevelSession) {
        val hint = p.progressTracker.value

        val col = hint != null && hint == 0

        if (!p.host.appData.isOldDesign) {
            val alreadyPresentDynamic = p.hudState.sorted.filterIsInstance<ShapeGroup>().any { surf ->
                surf.solids().any {
                    val info = it.userData as PhysplayUserInfo?
                    info != null && info.inLib
                }
            }

            if (alreadyPresentDynamic) {
                return
            }

            if (p.selectedObjects.isEmpty() && (col || !MenuUtils.hasVisibleItem(p.hudItems))) {
                val moveParams = p.levelInfo.sceneMoveParams
                // Movable scenes wait longer before the guide starts fading.
                val help = if (moveParams != null && moveParams.isMovable) 3500L else 700L
                val lastFailTime = p.startTime

                var zeroAlpha2:Float = 255.0f
                // With hint value 0 (col) the guide never fades. Otherwise it starts fading once
                // help + 1200 ms have passed since startTime, dropping linearly to 0 over 2 s.
                // Example: help 700 and 2900 ms elapsed give fade 1 − 1000/2000 = 0.5, so alpha is
                // 127.5.
                if (!col && GraphicsUtils.isExpired(lastFailTime, help + 1200L)) {
                    var fade = 1 - (System.currentTimeMillis() - (lastFailTime + 1200L + help)) / 2000.0f
                    if (fade < 0.0f) {
                        fade = 0.0f
                    }
                    if (!(fade > 255.0f)) {
                        zeroAlpha2 = fade
                    }
                    zeroAlpha2 *= 255
                }

                val nn = p.transform
                if (zeroAlpha2 > 0.0f) {
                    // The guide starts at the first scheduler item flagged as the control object.
                    // Without one, nothing is drawn.
                    val dot_r = p.getSimulation().scheduler.items
                        .find { u -> (u.userData as PhysplayUserInfo?)?.controlObj == true }

                    val dot = dot_r?.shape?.center

                    if (dot != null) {
                        // The candidate end points are the target rectangle's four corners and
                        // four edge midpoints, and the one nearest the control object is used.
                        val u = p.targetBody
                        val targetRect:Rectangle? = u?.shape() as Rectangle?

                        val targetDot:Point2? = if (targetRect != null) {
                            (targetRect.vertices() + targetRect.edges().map { line -> line.midpoint() })
                                .minByOrNull { value -> dot.distanceTo(value) }
                        } else {
                            null
                        }

                        if (targetDot != null) {
                            val dotForce = dot.vectorTo(targetDot)
                            // The dotted line is drawn only when the gap exceeds 0.15 of the unit
                            // on screen. Shorter gaps fall through to the blinking arrows below.
                            if (nn.toView(dotForce.value) > p.unit * 0.15f) {
                                // The number of divisions is the distance over 3% of the world
                                // width, but never under 20. Example: distance 6 and width 20 give
                                // 10, which is raised to 20.
                                var longify = (dotForce.value / (nn.worldView.width.toFloat() * 0.03)).toInt()
                                if (20 >= longify) {
                                    longify = 20
                                }
                                // t runs from 0 at 300 ms after startTime to 1 at 1500 ms, so the
                                // dots appear progressively. Before 300 ms, dotCount is negative
                                // and no dots are drawn.
                                val t = (System.currentTimeMillis() - lastFailTime - 300).toFloat() / 1200L
                                var scaleAlpha = 1.0f
                                val dotCount = (longify.toFloat() * (if (t > 1.0f) 1.0f else t)).toInt()
                                // Gaps shorter than 0.4 units shrink the dots and arrow in
                                // proportion. For example, a gap of 0.2 units gives 0.5.
                                val ratio = nn.toView(dotForce.value) / p.unit / 0.4f
                                if (!(ratio > 1.0f)) {
                                    scaleAlpha = ratio
                                }

                                // Dots sit at i/longify along the vector for i from 1 to dotCount
                                // − 2, which leaves room near the target for the arrow.
                                for (i in 1..dotCount - 2) {
                                    val w_ = nn.worldToScreen(dot.plus(CloseUtils.scaleVector(dotForce, i.toDouble() / longify)))
                                    val radius = 0.005f * scaleAlpha * p.unit

                                    GraphicsUtils.paint.let {
                                        it.reset()
                                        it.textAlign = Paint.Align.LEFT
                                        it.isAntiAlias = true
                                        it.color = GraphicsUtils.dotColor
                                        it.alpha = zeroAlpha2.toInt()
                                        it.strokeWidth = radius * 0.2f
                                    }

                                    val w = GraphicsUtils.withAlpha(GraphicsUtils.dotOutlineColor, zeroAlpha2.toInt())

                                    // Each dot is filled in the dot colour, then stroked in the
                                    // outline colour at the same radius.
                                    GraphicsUtils.paint.let {
                                        it.style = Paint.Style.FILL
                                        canvas.drawCircle(w_.x, w_.y, radius, it)
                                        it.style = Paint.Style.STROKE
                                        it.color = w
                                        canvas.drawCircle(w_.x, w_.y, radius, it)
                                    }
                                }

                                // The arrow appears only once the line has fully grown, which
                                // happens when t reaches 1.
                                if (dotCount == longify) {
                                    val arrow = p.host.loadBitmap(IconResource.ARROW, true)

                                    GraphicsUtils.matrix.let { matrix ->

                                        matrix.reset()
                                        // Matrix steps, applied in reverse order: move to the
                                        // target, turn along the guide direction, scale to 0.09 of
                                        // the zoom, and first shift left by half the bitmap width
                                        // so the arrow's top centre lands on the target.
                                        GraphicsUtils.setTranslation(matrix, nn.worldToScreen(targetDot))

                                        matrix.preRotate(90 - Math.toDegrees(dotForce.angle).toFloat())
                                        GraphicsUtils.scaleUniform(matrix, p.zoom * 0.09f * scaleAlpha, arrow.height.toFloat())

                                        matrix.preTranslate(-arrow.width/2.0f, 0.0f)

                                        GraphicsUtils.paint.let {
                                            it.reset()
                                            it.textAlign = Paint.Align.LEFT
                                            it.isAntiAlias = true
                                            it.alpha = zeroAlpha2.toInt()

                                            canvas.drawBitmap(arrow, matrix, it)
                                        }
                                    }
                                }
                                return
                            }
                            // Close-gap case: during the first 2 s after start, the arrows show in
                            // the even 300 ms slots (0–299, 600–899, 1200–1499, 1800–1999).
                            val elapsed = System.currentTimeMillis() - p.startTime
                            if (elapsed < 2000L && (elapsed / 300).toInt() % 2 == 0) {
                                val t = p.transform
                                val u2 = p.hudState.sorted.filterIsInstance<SingleSource>()
                                    .find { bodyRef ->
                                        (bodyRef.node.userData as PhysplayUserInfo?)?.controlObj == true
                                    }
                                val c_ = u2?.solid
                                if (c_ != null) {
                                    drawArrowToEdge(t, p, canvas, c_)
                                }
                                val c_2 = (p.selectedTarget as? SingleSource)?.node
                                if (c_2 != null) {
                                    drawArrowToEdge(t, p, canvas, c_2)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Points a helper arrow at the corner of the body that faces the view centre. A body left of
     * centre uses its maxX and sign −1. For example, a body in the lower left gives signs (−1,
     * −1), the corner (maxX, maxY), and the angle atan2(1, −1) = 3π/4.
     */
    fun drawArrowToEdge(t:ViewTransform, p:LevelSession, canvas:Canvas, c_:Solid) {
        val w = c_.shape()
        // point to the nearest horizontal and vertical edge of the body
        val horizontal = if (w.x < t.worldView.x0 + t.worldView.width.toFloat() / 2f) {
            Pair(-1, w.maxX())
        } else {
            Pair(+1, w.minX())
        }
        val vertical = if (w.y < t.worldView.y0 + t.visibleHeight / 2f) {
            Pair(-1, w.maxY())
        } else {
            Pair(+1, w.minY())
        }

        val angle = Math.atan2(-(vertical.first.toDouble()), horizontal.first.toDouble())
        HelpFlow.drawHelperBitmap(LabelLayout(ScaledSample(
            t.toVPos(Point2(horizontal.second, vertical.second)), angle, 4), p, canvas))
    }

    /**
     * Draws one body group. Spring groups become a rotated spring bitmap. Thread and stick types
     * become a textured ribbon through the points from createGroupPoints. Any other type is
     * logged, plays a sound, sends a report throttled to one per 10 s, and returns.
     */
    @JvmStatic fun drawGroup(canvas:Canvas, t:ViewTransform, group:FixtureData, mode:Int, images:ImageCache, matrix:ColorMatrix?) {
        when (group.type) {
            "threadDouble", "thread", "threadDoubleLib", "stick", "denseThread" -> {
            }
            "spring" -> {
                val bitmap = images.level.loadBitmap(IconResource.SPRING, true)
                if (group.bodies.size != 2) {
                    throw IllegalArgumentException("spring must have 2 objects : " + group.bodies)
                }
                val first = group.bodies.first().shape() as Rectangle
                val second = group.bodies[1].shape() as Rectangle
                // The spring's direction is the average of two spans, start-to-end and
                // end-to-start, and its drawn width is half their summed length. This averaging
                // keeps the spring steady when the two bodies are not collinear.
                val span = first.start().vectorTo(second.end())
                val span2 = Point2(first.endX, first.endY).vectorTo(Point2(second.startX, second.startY))
                val length = span2.value + span.value
                val angle = (span2.angle + span.angle) / 2
                val width = t.toView(length / 2)
                val thickness = t.toView(first.thickness())
                val size = (1 + 0.1f) * width
                // Directions between −3π/4 and π/4 inclusive draw the upper side of the spring
                // bitmap.
                val upper = -(Math.PI * 3.0 / 4.0) <= angle && angle <= Math.PI / 4.0
                val coil = thickness / 10
                val fromLower = angle + Math.PI * 3.0 / 4.0
                var fromEdge = angle - Math.PI / 4.0
                // fromEdge is the offset from the nearer of the two split diagonals, within
                // ±limit. Outside that band it is set to π, which means no blending.
                val limit = 0.15707963267948966 / 2
                if (Math.abs(fromLower) < limit) {
                    fromEdge = fromLower
                } else if (!(Math.abs(fromEdge) < limit)) {
                    fromEdge = Math.PI
                }
                if (fromEdge < Math.PI) {
                    // close to the diagonal: blend both spring sides
                    if (LevelProgress.activeGame.appData.isOldDesign) {
                        // fade runs from 0 at +limit to 1 at −limit, and is mirrored for the lower
                        // diagonal. For example, fromEdge 0 gives 0.5. Each ColorMatrix keeps RGB
                        // and multiplies alpha by its weight, so the two sides cross-fade.
                        var fade = -(fromEdge - limit) / 0.15707963267948966
                        if (fromEdge == fromLower) {
                            fade = 1 - fade
                        }
                        val rest = 1 - fade
                        NailDrawer.drawRotatedBitmap(canvas, bitmap, t, first, second, thickness, coil, size, angle, matrix, true,
                            ColorMatrix(floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                                0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, fade.toFloat(), 0.0f)))
                        NailDrawer.drawRotatedBitmap(canvas, bitmap, t, first, second, thickness, coil, size, angle, matrix, false,
                            ColorMatrix(floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                                0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, rest.toFloat(), 0.0f)))
                        return
                    }
                }
                NailDrawer.drawRotatedBitmap(canvas, bitmap, t, first, second, thickness, coil, size, angle, matrix, upper, null)
                return
            }
            else -> {
                val msg = "cannot draw group " + group.type
                Log.e("SOLDERIO", msg, null)
                MainGameActivityHelper.sharedHelper?.playTapSound(true)
                val reporter = MainGameActivityHelper.eventLogger
                if (reporter != null && GraphicsUtils.isExpired(reporter.sessionTime, 10000L)) {
                    reporter.lastSent = System.currentTimeMillis()
                    ErrorLogger.report(msg, null, reporter, "phys_error")
                }
                return
            }
        }

        // Ribbon types: no points for this mode means nothing is drawn. The first body's thickness
        // sets the ribbon width.
        val points = createGroupPoints(group, t, mode) ?: return
        val body = group.bodies.first()
        val rect = body.shape() as? Rectangle
        val width = t.toView(rect!!.thickness())
        val bitmap = if (group.name != "stick") getRopeBitmap(images, width) else ShapeDrawer.getBitmapFor(body.material, images, true)
        val stick = group.type == "stick"
        // Sticks are drawn with both stick flags and no rotation. Ropes use the rope texture
        // rotated 90°.
        RibbonRenderer(canvas, points.toTypedArray(), width, t.toViewSize(body.width),
            bitmap, t.toView(rect.length()), stick, stick, if (!stick) 90.0f else 0.0f, matrix).draw()

        if (ShapeDrawer.threadNames.contains(group.name)) {
            if (group.type == "threadDoubleLib") {
                // The library double thread gets a nail icon at each end, moved half a width
                // perpendicular to the line. For example, a horizontal line moves the icons by (0,
                // width/2).
                val angle = Math.atan2(
                    (points.last().y - points.first().y).toDouble(),
                    (points.last().x - points.first().x).toDouble()
                ).toFloat().toDouble()
                val dx = -(Math.sin(angle).toFloat() * width) / 2
                val dy = Math.cos(angle).toFloat() * width / 2
                val size = width * 2.0f
                drawIcon(canvas, points.first().add(dx, dy), size, getGroupForSize(size), "nail_small", images, true)
                drawIcon(canvas, points.last().add(dx, dy), size, getGroupForSize(size), "nail_small", images, true)
                return
            }
            // The end point is taken back to world space, moved half the last body's thickness
            // along its normal, and returned to the screen.
            val end = t.screenToWorld(points.last())
            val lastRect = group.bodies.last().shape() as? Rectangle
            val offset = if (lastRect != null) {
                Vectors.polar(lastRect.thickness() / 2, lastRect.angle + Math.PI / 2)
            } else {
                Vectors.polar(0.0, 0.0)
            }
            val pos = t.worldToScreen(end.plus(offset))
            // Arc direction: a round anchor uses its own angle, and a rectangular one uses the
            // normal of the edge nearest the anchor point.
            val anchor = NailDrawer.findNextNode(group)!!
            val anchorShape = anchor.solid().shape()
            var angle:Double? = null
            if (anchorShape is Circle) {
                angle = anchor.angle
            } else if (anchorShape is Rectangle) {
                // normal of the edge nearest to the anchor point
                val edge = anchorShape.edges().minByOrNull { line ->
                    val point = anchor.point()
                    line.perpendicularFoot(point).distanceTo(point)
                }
                angle = CoreUtils.normalizeAngle(edge!!.angle() + Math.PI / 2)
            }
            if (angle != null) {
                val radius = width * 0.8f
                val x = pos.x
                val y = pos.y
                // Android arcs start at 3 o'clock and run clockwise, so angle 0 gives a start of
                // −90°, which is 12 o'clock. The 200° grey sweep then wraps the knot.
                val start = -Math.toDegrees(angle).toFloat() - 90
                GraphicsUtils.paint.let {
                    it.reset()
                    it.textAlign = Paint.Align.LEFT
                    it.strokeWidth = radius * 0.5f
                    it.color = Color.rgb(142, 142, 142)
                    it.style = Paint.Style.STROKE
                    canvas.drawArc(x - radius, y - radius, x + radius, y + radius, start, 200.0f, false, it)
                }
            }
        }
    }

    /**
     * Draws a joint marker. Any mode other than 2 centres the marker half a size from pos. Mode 5
     * skips the shadow and icon, leaving only the highlight. Mode 2 skips the shadow, and mode 1
     * skips the icon. A selected joint gets a glow and ignores timer. Otherwise a non-null timer
     * draws a fading highlight in a square of side 2 × size.
     */
    @JvmStatic fun drawJoint(canvas:Canvas, pos:VPos, size:Float, images:ImageCache, mode:Int, params:JointParams?,
                  cached:Boolean, selected:Boolean, timer:Long?) {
        val center = if (mode != 2) pos.shifted(size * 0.5f) else pos
        val inRange = isInRange(params)
        val y = center.y
        val x = center.x
        if (mode != 5) {
            // A blinking selection takes priority over the darker in-range tint.
            val filter:ColorMatrixColorFilter? = if (selected && ShapeDrawer.getBlinkOffset() > 0.0f) {
                ColorMatrixColorFilter(ShapeDrawer.createDefaultMatrix(3))
            } else if (inRange) {
                ColorMatrixColorFilter(NailDrawer.brightnessMatrix(-30.0f))
            } else {
                null
            }
            if (mode != 2) {
                val shadow = images.getGridBitmap(IconResource.SHADOW, 0.2f)
                // In-range joints get a wide round-cornered shadow. Others get a narrow one, which
                // is tall in modes 1 and 4 and circular except in mode 3.
                val width = if (inRange) 0.6f * size else size / 6
                val height = if (mode != 1 && mode != 4) 0.5f * size else size * 2.0f
                val soft = !inRange && mode != 3
                NailDrawer.drawNailShape(canvas, shadow, 0.0, width, height, center.x, center.y, alpha, filter, isCircular = soft)
            }
            if (mode != 1) {
                // In-range joints show a grey disc and a bearing icon. Others show a nail icon
                // whose resolution is picked by its size.
                if (inRange) {
                    GraphicsUtils.paint.let {
                        it.reset()
                        it.textAlign = Paint.Align.LEFT
                        it.color = Color.rgb(160, 160, 160)
                        it.colorFilter = filter
                        it.alpha = alpha
                        canvas.drawCircle(x, y, size / 2, it)
                    }
                    drawIcon(canvas, center, size * 1.2f, IconResource.BEARING, "bearing", images, cached)
                } else {
                    val iconSize = size * 1.2f
                    drawIcon(canvas, center, iconSize, getGroupForSize(iconSize), "nail_small", images, cached)
                }
            }
        }
        val frame = size * 2.0f
        if (selected) {
            val matrix = GraphicsUtils.matrix
            matrix.reset()
            val half = frame / 2
            JointRenderer.drawGlow(canvas, matrix, RectF(x - half, y - half, x + half, half + y))
            return
        }
        if (timer != null) {
            val matrix = GraphicsUtils.matrix
            matrix.reset()
            val half = frame / 2
            JointRenderer.drawFadingHighlight(canvas, matrix, RectF(x - half, y - half, x + half, half + y), timer)
        }
    }

    /**
     * Flag bit 0x20 forces the cached icon path, and bit 0x40 clears the selection glow. No fading
     * highlight is drawn through this path.
     */
    @JvmStatic fun drawJointWithFlags(canvas:Canvas, pos:VPos, size:Float, images:ImageCache, mode:Int, params:JointParams?,
                           cached:Boolean, selected:Boolean, flags:Int) {
        drawJoint(canvas, pos, size, images, mode, params,
            if ((flags and 0x20) != 0) true else cached,
            if ((flags and 0x40) != 0) false else selected, null)
    }

    /** The name BoardView's library panel calls drawJointWithFlags by. */
    @JvmStatic fun drawRoundJoint(canvas:Canvas, pos:VPos, size:Float, images:ImageCache, mode:Int, params:JointParams?,
                       cached:Boolean, selected:Boolean, flags:Int) =
        drawJointWithFlags(canvas, pos, size, images, mode, params, cached, selected, flags)

    /** The name JointRenderer and ShapeDrawer call drawJointWithFlags by. */
    @JvmStatic fun drawNailDefault(canvas:Canvas, pos:VPos, size:Float, images:ImageCache, mode:Int, params:JointParams?,
                        cached:Boolean, selected:Boolean, flags:Int) =
        drawJointWithFlags(canvas, pos, size, images, mode, params, cached, selected, flags)

    /** The name JointRenderer calls drawIcon by. */
    @JvmStatic fun drawBitmapAt(canvas:Canvas, pos:VPos, size:Float, icon:IconResource, name:String, images:ImageCache, cached:Boolean) =
        drawIcon(canvas, pos, size, icon, name, images, cached)

    /**
     * Draws the shadow bitmap under one nail hold, only when its zWidthReal is positive. The
     * shadow is size/6 wide and zWidthReal tall, and is moved by offsetX/offsetY so a ghost copy
     * lands at the unsmoothed position.
     */
    fun drawSprite(canvas:Canvas, t:ViewTransform, hold:NailInfo, bitmap:Bitmap) {
        val pos = GameUtils.toVPos(hold.pt, t)
        val size = GameUtils.toPixels(toSeconds(t.worldView), t)
        val radius = hold.zWidthReal
        if (radius > 0.0) {
            val height = t.toViewSize(radius)
            val x = pos.x + offsetX
            val y = offsetY
            NailDrawer.drawNailShape(canvas, bitmap, 0.0, size / 6, height, x, pos.y + y, alpha, null, isCircular = false)
        }
    }

    /**
     * Draws an icon centred on pos. With cached set, the rendered bitmap is kept in images.bitmaps
     * under name + size (for example "nail_small36.0"), so each distinct size is rendered once.
     * Without it, a new bitmap is rendered on every call.
     */
    @JvmStatic fun drawIcon(canvas:Canvas, pos:VPos, size:Float, icon:IconResource, name:String, images:ImageCache, cached:Boolean) {
        val bitmap:Bitmap
        if (cached) {
            val cache = images.bitmaps
            val key = name + size
            var value = cache[key]
            if (value == null) {
                val source = ImageCache.getBitmap(images, icon)
                value = BitmapHelper.createCanvasBitmap(size, size, name, BitmapDrawAction(source, size, 0))
                cache[key] = value
            }
            bitmap = value
        } else {
            val source = ImageCache.getBitmap(images, icon)
            bitmap = BitmapHelper.createCanvasBitmap(size, size, name, BitmapDrawAction(source, size, 0))
        }
        val half = size / 2
        GraphicsUtils.paint.let {
            it.reset()
            it.textAlign = Paint.Align.LEFT
            it.isAntiAlias = true
            it.alpha = alpha
            canvas.drawBitmap(bitmap, pos.x - half, pos.y - half, it)
        }
    }

    /**
     * Draws the nail bitmap at every hold recorded in objectsById for each solid of the group.
     * Solids without holds are skipped. The position includes offsetX/offsetY for ghost copies.
     */
    fun drawLevelNails(canvas:Canvas, u:BodySet, p:LevelSession) {
        val map = p.objectsById

        for (obj in u.solids()) {
            val fine = map[obj.getId()] ?: continue
            for (hold in fine) {
                val nn = p.transform
                val w1 = nn.worldToScreen(hold.pt)

                // Nail size is a sixtieth of the world view width, in pixels.
                val f1 = nn.toView(toSeconds(nn.view))

                val images = p.simulator
                // The nail bitmap is rendered at the first call's size and kept in
                // images.bitmap; later calls reuse it as is.
                var nailDrawer = images.bitmap
                if (nailDrawer == null) {
                    nailDrawer = BitmapHelper.createCanvasBitmap(f1, f1, "nail", CanvasDrawAction(images, f1, 1))
                }

                images.bitmap = nailDrawer

                val half = f1 / 2
                val w = w1.x - half + offsetX
                val h_nailDrawer = w1.y - half + offsetY
                GraphicsUtils.paint.let {
                    it.reset()
                    it.textAlign = Paint.Align.LEFT
                    it.alpha = alpha
                    canvas.drawBitmap(nailDrawer, w, h_nailDrawer, it)
                }
            }
        }
    }

    /**
     * Scores one item against the small outline of an image shape, using the body's size as the
     * margin.
     */
    fun computeScore(p:ImageShape, u:ShapeGroup, t:ViewTransform):Double {
        val item = ShapeDrawer.asBody(u)
        if (item != null) {
            // Scores 0 unless the item's node is a rectangle.
            val solid = item.solid!!
            val link = solid.shape() as? Rectangle
            if (link != null) {
                return computeLineScore(p.outlineSmall, link, t, t.getBodySize(solid), false)
            }
        }
        return 0.0
    }

    /**
     * Renders a complete frame. The smoothing shift and camera are updated first, so everything
     * below uses this frame's positions. The scene is drawn inside a try. Menus, controls, HUD
     * items and the trajectory are drawn after the catch, so they still appear when the scene
     * fails. The frame's nanosecond cost is added to stats.renderTime.
     */
    @JvmStatic fun drawFrame(canvas:Canvas, p:LevelSession) {
        val startDrawTime = System.nanoTime()

        val g = ImageCache.getPaint(p.simulator, p.levelInfo.backgroundId.orEmpty(), 2)

        updateSmoothing(p)

        SceneUtils.updateCameraFollow(p)
        SceneUtils.smoothCamera(p)
        SceneUtils.updateCameraPan(p)

        // The camera's offset from its original view, in pixels, with y negated for screen
        // coordinates.
        val las = p.cameraSettings
        val offx = las.worldView.x0 - las.origWorldView.x0
        val x_ = GameUtils.toPixels(offx, p.cameraSettings)
        val las2 = p.cameraSettings
        val offy = las2.worldView.y0 - las2.origWorldView.y0
        val y_ = -GameUtils.toPixels(offy, p.cameraSettings)

        // The background rectangle is widened by every shift on each side and drawn in shifted
        // coordinates, so no uncovered strip shows while the view is offset. The translation is
        // undone straight after.
        canvas.translate(-smoothX - x_, -smoothY - y_)
        canvas.drawRect(RectF(-Math.abs(smoothX) - Math.abs(x_),
            -Math.abs(smoothY) - Math.abs(y_),
            Math.abs(x_) + (Math.abs(smoothX) + p.zoom),
            Math.abs(y_) + (Math.abs(smoothY) + p.height)), g)
        canvas.translate(smoothX + x_, smoothY + y_)

        try {
            p.backgroundLayer()?.draw(canvas)

            p.hudState.update(p)

            // Idle means the simulation is not running. Links are drawn per level object only
            // then.
            if (p.getSimulation().idle) {
                for (item in p.levelObjects) {
                    JointRenderer.drawLinkByType(canvas, item, p)
                }
            }

            // Links are collected once and drawn in two passes: found = true before the bodies,
            // and found = false after them.
            val links = JointRenderer.collectLinks(p)

            // Double-thread groups are drawn in layer 1 here, under the bodies, and again in layer
            // 3 with nails after them.
            val doubleThreadGroups = ShapeDrawer.toShapes(p.getSimulation().scheduler.items)
                .filterIsInstance<GroupItem>()
                .filter { link ->
                    ShapeDrawer.doubleThreadNames.contains(link.chain.name)
                }

            for (link in doubleThreadGroups) {
                ShapeDrawer.drawNode(p, canvas, link, 1)
            }

            drawLinkList(canvas, links, true)

            // Nail shadows come first, under all bodies. When the view is shifted, a second copy
            // at alpha 165 marks the unsmoothed position.
            val w_ = p.hudState.sorted.filterIsInstance<ShapeGroup>() + doubleThreadGroups

            for (obj in w_) {
                for (el in obj.solids()) {
                    val slice = p.objectsById[el.getId()] ?: continue

                    for (hold in slice) {
                        val t = p.cameraSettings
                        drawSprite(canvas, t, hold, ImageCache.getSmallBitmap(p.simulator, IconResource.SHADOW))

                        val sx = smoothX
                        if (sx != 0f || smoothY != 0f) {
                            // ghost copy at the unsmoothed position
                            alpha = 165

                            offsetX = -sx
                            offsetY = -smoothY

                            drawSprite(canvas, p.cameraSettings, hold, ImageCache.getSmallBitmap(p.simulator, IconResource.SHADOW))

                            alpha = 255

                            offsetX = 0.0f
                            offsetY = 0.0f
                        }
                    }
                }
            }

            for (el in p.hudState.sorted) {
                // While simulating, the control object's trail is drawn and then extended before
                // the body itself, so the trail lies underneath. Legacy devices skip it.
                if (!p.getSimulation().idle) {
                    val bodyItem = ShapeDrawer.asBody(el)
                    if (bodyItem != null) {
                        val solid = bodyItem.solid
                        if (solid != null) {
                            val info = solid.userData as PhysplayUserInfo?
                            if (info != null && info.controlObj && !JointRenderer.isLegacyDevice()) {
                                TrailEffects.draw(canvas, p.cameraSettings)
                                val solid2 = ShapeDrawer.asBody(el)?.node
                                if (solid2 != null) {
                                    TrailEffects.record(solid2, p.cameraSettings)
                                }
                            }
                        }
                    }
                }
                ShapeDrawer.drawItem(p, canvas, el)
                val bodyItem = ShapeDrawer.asBody(el)
                if (bodyItem != null) {
                    val solid = bodyItem.solid
                    if (solid != null) {
                        // A fixed body whose joints all have a firstAnchor gets no ghost copy, and
                        // neither does the target body.
                        if (solid.isFixed) {
                            if (solid.joints().all { it.second() != null }) {
                                continue
                            }
                        }
                        if (solid != p.targetBody) {
                            val sx = smoothX
                            if (sx != 0f || smoothY != 0f) {
                                var shift = Math.abs(sx)
                                val shiftY = Math.abs(smoothY)
                                if (shift < shiftY) {
                                    shift = shiftY
                                }
                                // Ghost alpha grows with the larger shift axis and is capped at
                                // 160. Example: unit 900 gives a divisor of 30, and a shift of 6
                                // gives 6/30 × 368 = 73.6, so alpha is 73.
                                var fade = shift / (p.unit / 30) * 160.0f * 2.3f
                                if (fade > 160.0f) {
                                    fade = 160.0f
                                }
                                alpha = fade.toInt()
                                offsetX = -smoothX
                                offsetY = -smoothY
                                ShapeDrawer.drawItem(p, canvas, el)
                                alpha = 255
                                offsetX = 0.0f
                                offsetY = 0.0f
                            }
                        }
                    }
                }
            }

            for (threadGroup in doubleThreadGroups) {
                ShapeDrawer.drawNode(p, canvas, threadGroup, 3)

                drawLevelNails(canvas, threadGroup, p)

                val sx = smoothX
                if (sx != 0f || smoothY != 0f) {
                    alpha = 165

                    offsetX = -sx
                    offsetY = -smoothY

                    drawLevelNails(canvas, threadGroup, p)

                    alpha = 255

                    offsetX = 0.0f
                    offsetY = 0.0f
                }
            }

            drawLinkList(canvas, links, false)

            drawPinned(canvas, p.targetBody, p.cameraSettings, false, p)

            // In idle mode, nail overlays get a ghost copy when the view is shifted. Other joint
            // types are drawn once.
            if (p.getSimulation().idle) {
                for (el in p.levelObjects) {
                    if (el.jointObj.type == PinType.nail) {
                        JointRenderer.drawJointOverlay(canvas, el)

                        val sx = smoothX
                        if (sx == 0f && smoothY == 0f) {
                            continue
                        }
                        var shift = Math.abs(sx)
                        val shiftY = Math.abs(smoothY)
                        if (shift < shiftY) {
                            shift = shiftY
                        }
                        var fade = shift / (p.unit / 30) * 160.0f * 2.3f
                        if (fade > 160.0f) {
                            fade = 160.0f
                        }
                        alpha = fade.toInt()

                        offsetX = -smoothX
                        offsetY = -smoothY

                        JointRenderer.drawJointOverlay(canvas, el)

                        alpha = 255

                        offsetX = 0.0f
                        offsetY = 0.0f
                        continue
                    }
                    JointRenderer.drawJointOverlay(canvas, el)
                }
            }

            if (p.getSimulation().idle) {
                p.aimer.drawHint(canvas)

                p.selectionHandler.draw(canvas)
            }

            if (!p.host.isTestBuild) {
                // The play button shows only when no HUD item is visible or the progress tracker
                // holds a value. The stop button shows whenever it is visible. The test build
                // draws neither.
                if (!MenuUtils.hasVisibleItem(p.hudItems) || p.progressTracker.value != null) {
                    val d = p.playButton
                    if (d.isVisible()) d.draw(canvas)
                }
                val board = p.stopButton
                if (board.isVisible()) board.draw(canvas)
            }

            drawGuideDots(canvas, p)

            p.worldObjects.let {
                if (it.expanded) {
                    it.draw(canvas, g)
                }
            }
            p.worldObjects.overlay.draw(canvas)

            val part = p.selectedTarget ?: p.pendingTarget
            val selectedJoint = part as? JointShape

            // A selected or pending joint missing an end point is drawn highlighted while idle,
            // unless its type is listed in removedObjects.
            if (selectedJoint != null && p.getSimulation().idle && (selectedJoint.startPoint == null || selectedJoint.endPoint == null)
                && !p.removedObjects.contains(selectedJoint.jointObj.type)) {
                JointRenderer.drawHighlightedJoint(canvas, selectedJoint, p)
            }

            p.progressTracker.draw(canvas, p)

            val current = p.selectedTarget
            if (current != null) {
                if (current is BodySet) {
                    if (p.worldObjects.expanded) {
                        // only when a body reaches under the panel
                        val covered = current.solids().any { solid ->
                            val height = p.cameraSettings.toScreenX(solid.shape.maxX)
                            // A selected body is redrawn in layer 2 when its right edge passes the
                            // panel's left boundary. For example, panelFraction 0.25 and zoom 1000
                            // put the boundary at 750 px.
                            height > (1 - p.worldObjects.panelFraction) * p.zoom
                        }
                        if (covered) {
                            ShapeDrawer.drawNode(p, canvas, current, 2)
                        }
                    }
                } else {
                    // The selection must be a ShapeGroup or a JointShape; anything else throws.
                    if (current !is JointShape) {
                        throw NoWhenBranchMatchedException()
                    }
                    JointRenderer.drawJointOverlay(canvas, current)
                }
            }

            p.overlay?.draw(canvas)

            if (p.host.debugUnlocked) {
                DebugOverlay.drawStickLabels(canvas, p)
                if (p.host.isDebugMode()) DrawUtils.drawDebugInfo(canvas, p)
            }

            if (p.host.debugUnlocked) {
                DrawUtils.drawFrameInfo(canvas)
                if (!p.host.replayMode) {
                    p.getSimulation().stats.report(p.getSimulation().scheduler, TutorialHandler(p, 18))
                    DebugOverlay.drawGraphOverlay(canvas, p)
                }
            }

            val level = p.levelInfo
            if ((!p.levelContext.isPassed || level.isUnderWater) && p.hudItems.isEmpty()) {
                val text = GameUtils.getString(if (p.levelInfo.isUnderWater) R.string.underwater_label else R.string.level_not_solved)
                // The label sits lower on wider screens. Example: unit 1000 and height 600 give a
                // ratio of 1.23, so top = 1 − 0.08/1.23 ≈ 0.935.
                val ratio = 2.05f / (p.unit / p.height)
                val top = 1 - 0.08f / (if (ratio < 1.0f) 1.0f else ratio)
                // Centred horizontally; the text label class takes the x position as a fraction of
                // the width.
                ButtonWidget(p, text, top, 0.5f, 0.05f, 0, 0.6f, null, 0).draw(canvas)
            }

            if (!p.getSimulation().idle && p.host.isDebugMode() && p.uiControls.isEmpty()) {
                // Debug countdown: the speed factor minus the distance covered, over the target
                // speed, floored at 0 and shown with one decimal. Under 5 the text turns red and
                // its size pulses with a 500 ms triangle wave.
                val score = ((getSpeedFactor(p) - p.getSimulation().state.distance) / p.getSimulation().state.targetSpeed).coerceAtLeast(0.0)
                val text = String.format("%.1f", score)
                GraphicsUtils.paint.let {
                    it.reset()
                    it.textAlign = Paint.Align.LEFT
                    it.isAntiAlias = true
                    it.textSize = p.zoom * p.host.scale * (if (score < 5.0)
                        0.025f + GraphicsUtils.triangleWave(500, GameUtils.currentTimeMillis()) * 0.012f else 0.025f) / MenuUtils.computeScale(p)
                    if (score < 5.0) {
                        it.color = GraphicsUtils.getRed()
                    }
                    it.typeface = p.host.typeface
                    // Centred by measuring a sample string of the same digit count, so the text
                    // does not jitter as the digits change.
                    canvas.drawText(text,
                        p.getHalfZoom() - GraphicsUtils.measureText(it, if (score > 10.0) "10.4" else "4.3").width() / 2,
                        p.height * 0.253f, it)
                }
            }

            if (p.levelInfo.isUnderWater) {
                ParticleRenderer.draw(canvas, GraphicsUtils.toRectF(0.0f, 0.0f, p.zoom, p.baseHeight))
            }

            // A paused game is tinted red at 30% alpha.
            if (p.pausedByUser) {
                val rect = RectF(0.0f, 0.0f, p.zoom, p.baseHeight)
                GraphicsUtils.sharedPaint.let {
                    it.reset()
                    it.textAlign = Paint.Align.LEFT
                    it.color = GraphicsUtils.argb(0.3f, 1.0f, 0.0f, 0.0f)
                    canvas.drawRect(rect, it)
                }
            } else {
                val blocked = MenuUtils.hasVisibleItem(p.hudItems)
                if (blocked && p.progressTracker.value == null) {
                    val rect = RectF(0.0f, 0.0f, p.zoom, p.baseHeight)
                    GraphicsUtils.sharedPaint.let {
                        it.reset()
                        it.textAlign = Paint.Align.LEFT
                        val since = Slowdown.startedAt()
                        var green = 0.0f
                        if (since != null) {
                            // Otherwise, a visible HUD item with no tracker value gives a green
                            // tint that pulses from the slowdown start: 0 at 0 ms, a peak of 0.667
                            // at 400 ms, and 0 again from 800 ms.
                            green = (400 - Math.abs(GraphicsUtils.elapsedSince(since) - 400.0f)) / 600.0f
                            if (green < 0.0f) {
                                green = 0.0f
                            }
                        }
                        it.color = GraphicsUtils.argb(0.3f, 0.0f, green, 0.0f)
                        canvas.drawRect(rect, it)
                    }
                }
            }
        } catch (ex:Throwable) {
            // The failure message is drawn near the top of the frame.
            ButtonWidget(p, "Error during drawing. Try start level from scratch if you see this message.", 0.03f, 0.5f)
                .draw(canvas)
            val msg = ex.message
            Log.e("SOLDERIO", msg, ex)
            MainGameActivityHelper.sharedHelper?.playTapSound(true)
            val reporter = MainGameActivityHelper.eventLogger
            // Reports are throttled to one per 10 s through reporter.sessionTime. The tap sound and
            // log entry happen on every failure.
            if (reporter != null && GraphicsUtils.isExpired(reporter.sessionTime, 10000L)) {
                reporter.lastSent = System.currentTimeMillis()
                ErrorLogger.report(msg, ex, reporter, "phys_error")
            }
        }

        for (effect in p.menuScreen.items as List<AnimatedItem>) {
            effect.draw(canvas)
        }
        for (widget in p.uiControls) {
            widget.draw(canvas)
        }
        for (effect in p.hudItems) {
            effect.draw(canvas)
        }
        SceneUtils.drawTrajectory(canvas, p)

        // Time accumulates across frames. Nothing here resets it.
        val stats = p.getSimulation().stats
        val previous = stats.renderTime
        stats.renderTime = System.nanoTime() - startDrawTime + previous
    }

    /**
     * Uses the current level state's camera rather than a passed session. The !! throws when no
     * level is current.
     */
    private fun drawLinkList(canvas:Canvas, links:List<Joint>, found:Boolean) {
        JointRenderer.drawLinkList(canvas, links, found, LevelProgress.currentLevelState()!!.cameraSettings)
    }

    /**
     * Highlights the target body with a blurred green gradient that moves over time. In intensive
     * mode only two of its edges are drawn, as link paths; otherwise the whole screen box is
     * filled. A null body draws nothing.
     */
    fun drawPinned(canvas:Canvas, n:Solid?, t:ViewTransform, intensive:Boolean, p:LevelSession) {
        if (n != null) {
            val w4 = n.shape() as Rectangle

            // The body's maxY gives the screen top, because screen y grows downward. That is why
            // drawRect receives (left, top, right, bottom).
            val left = t.toScreenX(w4.minX) - smoothX
            val bottom = t.toScreenY(w4.minY) - smoothY
            val right = t.toScreenX(w4.maxX) - smoothX
            val top = t.toScreenY(w4.maxY) - smoothY
            val thickness = t.toViewSize(n.thickness())

            // darker green
            val colorStart = GraphicsUtils.argb(0.4f, 0.2f, 0.8f, 0.2f)
            // bright green
            val colorMiddle = GraphicsUtils.argb(0.4f, 0.25f, 1.0f, 0.25f)

            val gradientPaint = GraphicsUtils.paint.let {
                it.reset()
                it.textAlign = Paint.Align.LEFT
                it
            }
            val scaledMove = p.unit / 12

            // Time in ms modulo 30 s, divided by 8, moves the gradient by up to 3749 px. MIRROR
            // tiling makes that read as a sweeping band.
            val shift2 = (System.currentTimeMillis() % 30000) / 8

            // The blur and shader stay on the shared paint after this call. The draw helpers in
            // this object call reset() before using it.
            gradientPaint.maskFilter = BlurMaskFilter(t.viewWidth / 40, BlurMaskFilter.Blur.NORMAL)

            val shift = shift2.toFloat()
            val gradient = LinearGradient(
                left + shift, top + shift, left + scaledMove + shift, scaledMove + top + shift, colorStart, colorMiddle, Shader.TileMode.MIRROR
            )

            gradientPaint.shader = gradient

            if (intensive) {
                val v = ShapeDrawer.pickRotatedPoints(w4.vertices(), w4.angle)

                NailDrawer.buildLinkPath(v[0], v[1], t, thickness).let {
                    it.offset(-smoothX, -smoothY)
                    canvas.drawPath(it, gradientPaint)
                }
                NailDrawer.buildLinkPath(v[1], v[2], t, thickness).let {
                    it.offset(-smoothX, -smoothY)
                    canvas.drawPath(it, gradientPaint)
                }
                return
            }
            canvas.drawRect(left, top, right, bottom, gradientPaint)
        }
    }

    /**
     * The point where the first or last body of the group is attached to something outside the group.
     */
    fun getDenseEnd(pinInfo: BodyGroup, first: Boolean): Point2? {
        val link = if (first) pinInfo.bodies.first() else pinInfo.bodies.last()

        for (joint in link.joints()) {
            var joinedTo:Anchor?
            if (joint.first().solid() == link) {
                joinedTo = joint.second()
                if (joinedTo == null) {
                    return joint.pivot
                }
            } else {
                joinedTo = joint.first()
            }

            if (pinInfo.bodies.contains(joinedTo.solid())) {
                joinedTo = null
            }
            val point = joinedTo?.point()
            if (point != null) {
                return point
            }
        }
        return null
    }

    /** Check if the joint ratio lies in the drawable range */
    @JvmStatic fun isInRange(d:JointParams?):Boolean {
        // Example: friction 1.0 is out of range, while 1.1 and 20 are in it, since both bounds are
        // inclusive.
        return if (d == null) false else 1.1 <= d.frictionCoef && d.frictionCoef <= 20
    }

    /**
     * True only for a thread-named chain group and a single-body item whose node has a joint with
     * either anchor on a chain member.
     */
    fun isBlocked(group:Item, item:Item):Boolean {
        if (group is GroupItem) {
            if (ShapeDrawer.threadNames.contains(group.chain.name)) {
                val body = (item as? SingleSource)?.node
                val joints = body?.joints()
                if (joints != null) {
                    return joints.any { objects ->
                        group.chain.members.contains(objects.secondAnchor.solid)
                            || objects.firstAnchor?.let { group.chain.members.contains(it.solid) } == true
                    }
                }
            }
        }
        return false
    }

    /**
     * check if there is a path from a to b through the connections
     */
    fun hasPath(
        orderings:ArrayList<Ordering>,
        a:Item,
        b:Item,
        passed_: MutableMap<Identifiable, Double>
    ):Boolean {
        // A depth cap: more than 12 visited items is logged, reported at most once per 10 s, and
        // treated as no path.
        if (passed_.size > 12) {

            val msg = "isPathExistsBtw recursion limit exceeded, " + passed_
            Log.e("SOLDERIO", msg, null)
            MainGameActivityHelper.sharedHelper?.playTapSound(true)
            val reporter = MainGameActivityHelper.eventLogger
            if (reporter != null && GraphicsUtils.isExpired(reporter.sessionTime, 10000L)) {
                reporter.lastSent = System.currentTimeMillis()
                ErrorLogger.report(msg, null, reporter, "phys_error")
            }

            return false
        }

        // Depth-first over Ordering links from bottomObj to topObj. The visited map records each
        // step's weight and drops the item on backtrack, so after a true result it still holds the
        // path. Example: with A→B and B→C, hasPath(A, C) returns true and leaves A and B in the
        // map.
        for (v in orderings) {
            if (v.bottomObj == a) {
                passed_[a] = v.weight
                val b_ = v.topObj
                // Items already in the map are not entered again, which stops cycles.
                if (b_ == b || (!passed_.containsKey(b_) && hasPath( orderings, b_, b, passed_))) {
                    return true
                }
            }
        }

        passed_.remove(a)
        return false
    }

    /**
     * Example: size 36 is at least 30 but under 50, so it picks the medium nail.
     */
    @JvmStatic fun getGroupForSize(v:Float):IconResource {
        return if (v < 30.0f) {
            IconResource.NAIL_SMALL
        } else if (v < 50.0f) {
            IconResource.NAIL_MEDIUM
        } else {
            IconResource.NAIL_LARGE
        }
    }

    /**
     * A sixtieth of the view width. drawSprite and drawLevelNails use it as the nail size.
     */
    @JvmStatic fun toSeconds(v:WorldView):Double {
        return v.width / 60
    }

    fun hashSet(set:MutableSet<Ordering>):Int {
        var sum = 0
        for (el in set) {
            val hashCode = el.bottomObj.stableHash()
            // Order-independent sum, but topObj × 31 + bottomObj makes an ordering and its reverse
            // hash differently. Int overflow wraps.
            sum += el.topObj.stableHash() * 31 + hashCode
        }
        return sum
    }

    /**
     * Rope texture cached per width key, for example "rope10.0". Width is f × 3.5 / scale, and
     * height keeps the source aspect ratio, capped at the source height. Example: f 10, scale 1
     * and a 100×40 source give 35×14.
     */
    @JvmStatic fun getRopeBitmap(i:ImageCache, f:Float):Bitmap {
        val imageId = "rope$f"
        var bitmap = i.bitmaps[imageId]
        if (bitmap == null) {
            val u = i.level.loadBitmap(IconResource.ROPE, false)
            val width = f * 3.5f / scale
            var height = u.height * width / u.width
            val limit = u.height.toFloat()
            if (height > limit) {
                height = limit
            }
            bitmap = BitmapHelper.createCanvasBitmap(width, height, "obj", BitmapDrawer(u, width, height, 0))
            i.bitmaps[imageId] = bitmap
        }
        return bitmap
    }

    fun getSpeedFactor(p:LevelSession):Float {
        val speedMultiplier = 1.0f

        val speed = p.levelInfo.sensorTime
        // A level's sensorTime wins. Otherwise it is 3 × √3 for containers over 28000, 3 × √2 over
        // 18000, or 3. For example, 20000 gives about 4.24.
        val constFactor:Float = if (speed != null) {
            speed
        } else {
            val area = p.getSimulation().scheduler.container.lowBound
            (if (area > 28000.0) StrictMath.sqrt(3.0) else if (area > 18000.0) StrictMath.sqrt(2.0) else 1.0).toFloat() * 3.0f
        }

        return constFactor * speedMultiplier
    }

    /**
     * Resolves an item to its shape. Any type other than these three throws IllegalStateException.
     */
    fun getPosition(it:Any):Shape = when (it) {
        is SingleSource -> {
            // A SingleSource must have a node; unsupported types throw.
            it.solid!!.shape()
        }
        is Solid -> {
            it.shape()
        }
        is ShapeProvider -> {
            it.shape()
        }
        else -> throw IllegalStateException(it.javaClass.toString())
    }

    /**
     * Bit 8 of [flags] also subtracts the reverse score for two polygons, bit 0x10 forces mode 1.
     */
    fun computeInteraction(it:Any, v__:Any, p2:ViewTransform, it1:Int, flags:Int):Double {
        val twoSided = (flags and 8) != 0
        val mode = if ((flags and 0x10) != 0) 1 else it1

        val s_ = getPosition(it)
        val _s = getPosition(v__)

        if (s_ is Circle && _s is Circle) {
            val vec = SupportUtils.toPoint(s_).vectorTo(SupportUtils.toPoint(_s))

            val angle1 = p2.marginOf(it)
            val angle2 = p2.marginOf(v__)

            // Two circles touch when the centre distance is at most the sum of the radii plus 1.41
            // times a margin. The direction picks whose margin applies.
            val listed = s_.radius + _s.radius

            val angle_ = vec.angle

            // Example: radii 0.5 each and margins 0.1 give a limit of 1.141, so (1, 0) scores 1
            // and (−1, 0) scores −1.
            if (-(Math.PI * 3.0 / 4.0) <= angle_ && angle_ <= Math.PI / 4.0 && vec.value <= angle2 * 1.41 + listed) {
                return 1.0
            }
            // An in-range direction that is too far, or an out-of-range direction beyond the first
            // item's margin, scores 0.
            if (!(angle_ > Math.PI / 4.0) && !(angle_ < -(Math.PI * 3.0 / 4.0)) || !(vec.value <= angle1 * 1.41 + listed)) {
                return 0.0
            }
            return -1.0
        }
        // Polygon against circle negates the wall angle, so swapping the arguments flips the sign.
        if (s_ is Polygon && _s is Circle) {
            return -getWallAngle(s_, _s, p2.marginOf(it), p2.marginOf(v__))
        }
        if (s_ is Circle && _s is Polygon) {
            return getWallAngle(_s, s_, p2.marginOf(v__), p2.marginOf(it))
        }
        if (s_ is Polygon && _s is Polygon) {
            // Mode 3 drops the first rectangle vertex in the forward score, and mode 2 drops it in
            // the reverse score. With flag 8, the result is the forward score minus the reverse
            // score.
            val result = computeLineScore(s_, _s, p2, p2.marginOf(v__), mode == 3)
            var reverse = 0.0
            if (twoSided) {
                reverse = computeLineScore(_s, s_, p2, p2.marginOf(it), mode == 2)
            }
            return result - reverse
        }
        throw NotImplementedError("An operation is not implemented: " + "${s_::class}" + " & " + "${_s::class}")
    }

    /**
     * Sums two-sided interaction scores between every chain member and one shape. The first and
     * last members use mode 1, and inner members use mode 2 or 3. ignoreDirection puts the chain
     * member first in each call.
     */
    fun computeTotalInteraction(this_:ChainSource, u_:ShapeProvider, p2:ViewTransform, obj_:Ordering?, ignoreDirection: Boolean):Double {
        var flag:Boolean = false

        val h1 = this_.chain.members.first()
        val h2 = this_.chain.members.last()
        var result = 0.0
        for (surface in this_.chain.members) {
            val match = surface === h1 || surface === h2

            val a_ = if (ignoreDirection) {
                computeInteraction(surface, u_, p2, if (match) 1 else 2, 8)
            } else {
                computeInteraction(u_, surface, p2, if (match) 1 else 3, 8)
            }
            if (a_ != 0.0) {
                flag = true
            }
            result += a_
        }

        // When nonzero terms cancel to exactly 0, for example +1 and −1, the ordering's weight is
        // returned instead, so cancelled contact still counts.
        if (result == 0.0 && flag && obj_ != null) {
            return obj_.weight
        }

        return result
    }
}

// The names this file's draw code was written with, for the model and session classes it draws.
private typealias BodyGroup = FixtureData
private typealias Anchor = Attachable
private typealias Item = Identifiable
private typealias GroupItem = ChainSource
private typealias BodySet = ShapeGroup
private fun Solid.shape(): Shape = shape
private fun ShapeProvider.shape(): Shape = shape
private fun Solid.joints(): List<Joint> = pairs
private fun Solid.thickness(): Double = width
private val FixtureData.bodies: List<Solid> get() = members
private val FixtureData.type: String get() = name
/**
 * The names are swapped: first() returns secondAnchor and second() returns the nullable
 * firstAnchor. getDenseEnd, createGroupPoints and drawFrame depend on this order.
 */
private fun Joint.first(): Attachable = secondAnchor
private fun Joint.second(): Attachable? = firstAnchor
private fun Attachable.solid(): Solid = solid
private fun Attachable.point(): Point2 = position
/**
 * unit and height are the session's zoom and baseHeight. Most pixel sizes in this object are
 * fractions of unit.
 */
private val LevelSession.unit: Float get() = zoom
private val LevelSession.transform: ViewTransform get() = cameraSettings
private val LevelSession.height: Float get() = baseHeight
/** Under the scene: the level-number badge, where the session placed it. */
private fun LevelSession.backgroundLayer() = sticker
private val ViewTransform.view: WorldView get() = worldView
private val SingleSource.solid: Solid? get() = node
private fun ShapeGroup.solids(): List<Solid> = shapes
private fun ViewTransform.toVPos(point: Point2): VPos = worldToScreen(point)
private fun ViewTransform.toView(length: Double): Float = toViewWidth(length)
private fun ViewTransform.marginOf(item: Any): Double = getBodySize(item)
private fun VPos.shifted(d: Float): VPos = add(d)
/**
 * Reads and writes sessionTime, so the 10 s throttle checks and updates the same field.
 */
private var Analytics.lastSent: Long
    get() = sessionTime
    set(value) { sessionTime = value }
