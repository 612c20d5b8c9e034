/*
 * Describes one joint between two solids by its type and two end points, and turns it either into
 * an outline shape or into physics joints. shape builds the outline, with midpoint serving the
 * glue case. draw reads the type again to choose a path: a pin joint on the first solid for a
 * nail, one nylonRope body hooked to both solids for a thread, or one distance joint for spring,
 * bracket and glue. findEndpoints supplies glue's anchor points, and nailPoint supplies the nail's
 * pin. The private helpers at the end map the names used here onto the geometry, physics and
 * support libraries.
 */
package com.solderio

import app.game.MaterialTypes
import app.game.Payload
import app.game.PinType
import geom.Circle
import geom.Point2
import geom.PointSerializer
import geom.Rectangle
import geom.Shape
import geom.Vector
import physics.ConfigOverrides
import physics.FixtureData
import physics.JointParams
import physics.JointParamsSerializer
import physics.ObjectContainer
import physics.Particle
import physics.Rotation
import physics.Solid
import app.scene.NodeFactory
import app.serial.support.CloseUtils
import app.util.SupportUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Saved with the end points named pt1 and pt2; params may be null, and draw then uses per-type
 * defaults.
 */
@Serializable
data class JointLibObj(
    @JvmField
    val type: PinType,
    @Serializable(PointSerializer::class)
    @SerialName("pt1") @JvmField
    var startPoint: Point2,
    @Serializable(PointSerializer::class)
    @SerialName("pt2") @JvmField
    var endPoint: Point2,
    @Serializable(JointParamsSerializer::class)
    @JvmField
    val params: JointParams? = null
) : Payload() {
    /** The two ends as the Kotlin code names them (saved as "pt1" and "pt2"). */
    var pt1: Point2
        get() = startPoint
        set(value) { startPoint = value }
    var pt2: Point2
        get() = endPoint
        set(value) { endPoint = value }

    /**
     * Nail gives a circle at pt1 with radius |pt1 pt2|; glue gives the midpoint circle; other
     * types give a bar along pt1 to pt2.
     */
    fun shape(): Shape {
        // A type other than nail or glue must be spring, thread or bracket, or the inner when
        // throws.
        return when (type) {
            // The circle is centred on pt1, so pt2 only sets the radius: pt1 (0,0) and pt2 (3,4)
            // give radius 5.
            PinType.nail -> {
                Circle(
                    x = pt1.x,
                    y = pt1.y,
                    r = pt1.distanceTo(pt2)
                )
            }
            PinType.glue -> midpoint()

            else -> {
                val vector = pt1 vectorTo pt2

                // Bar thickness is length divided by this factor: a 62.4-long spring bar is 10
                // thick.
                val factor = when(type) {
                    PinType.spring -> 6.24
                    PinType.thread -> 3.0
                    PinType.bracket -> 11.42
                    else -> error("no or nail glue")
                }

                // Thread example: a 30-long bar gets thickness 30 / 3.0 = 10.
                val bd = vector.value / factor

                // Half the thickness at a quarter turn from the bar's direction shifts the
                // rectangle's start corner sideways from pt1.
                val s = Vector.polar(bd / 2, vector.angle + PI / 2)

                val point = pt1 + s

                Rectangle(
                    x1 = point.x,
                    y1 = point.y,
                    width = vector.value,
                    height = bd,
                    angle = vector.angle
                )
            }
        }
    }

    /**
     * This circle has the segment from pt1 to pt2 as its diameter: (0,0) and (6,8) give centre
     * (3,4) and radius 5.
     */
    fun midpoint() = Circle(
        x = (pt1.x + pt2.x) / 2,
        y = (pt1.y + pt2.y) / 2,
        r = (pt1 distanceTo pt2) / 2
    )


    // Samples the midpoint circle and picks the middle sample lying inside each solid.
    fun findEndpoints(to: Solid, t: Solid): Pair<Point2?, Point2?> {
        val mid = midpoint()
        // Thirty points evenly spaced on the midpoint circle, 12 degrees apart, starting at angle
        // 0.
        val poly = (0 until 30).map {
            mid.toPoint() + Vector.polar(mid.r, 2 * PI * it / 30)
        }
        val inFirst = poly.filter {
            to.shape()
                .contains(it)
        }
        // Takes the middle of the matching samples in list order: 7 inside gives index 3, and none
        // inside gives null.
        val a = inFirst.getOrNull(inFirst.size / 2)
        val inSecond = poly.filter {
            t.shape().contains(it)
        }
        val b = inSecond.getOrNull(inSecond.size / 2)
        return a to b
    }

    /**
     * Builds this joint's physics through sc, with a as the first solid and b as the second; only
     * the thread path also adds bodies to wo.
     */
    fun draw(a: Solid, b: Solid, sc: NodeFactory, wo: ObjectContainer) {
        // Only the glue type can yield a null endpoint; then no joint is made.
        val (startPoint1, endPoint1) = if (type == PinType.glue) findEndpoints(a, b) else pt1 to pt2
        // Non-glue types always pass pt1 and pt2 here, so these returns can only fire for glue.
        val s = startPoint1 ?: return
        val e = endPoint1 ?: return

        when (type) {
            PinType.nail -> {
                val p = nailPoint()
                // If a's fixture is named stick, the joint uses default params; otherwise it takes
                // the saved friction, or 1.0.
                val stick = a.fixtureData()?.name == "stick"
                val newParams = if (stick) {
                    JointParams.DEFAULT
                } else {
                    JointParams.DEFAULT.copy(frictionCoef = params?.frictionCoef ?: 1.0)
                }
                // The nail point, given as a length and an angle from the centre of a's shape,
                // goes to addPinJoint along with the point itself.
                val of1 = a.shape().center() vectorTo p
                sc.addPinJoint(a, of1.value, of1.angle, p, newParams)
            }

            PinType.thread -> {
                val v = pt1 vectorTo pt2
                val count = 1
                // With one body, the piece is 30% of the span, and length is the gap left on each
                // side: a span of 100 gives size 30 and length 35.
                val size = v.value / count * 0.3
                val bodies = mutableListOf<Particle>()

                val d = ConfigOverrides()
                val f = FixtureData(
                    name = "threadDoubleLib",
                    objects = bodies,
                    characteristics = d
                )


                val length = (v.value - size * count) / 2
                val koef = 0.0045

                // Thickness is 2.8% of the span, capped at 0.0045 of wo.lowBound: a span of 100
                // with lowBound 400 gives min(2.8, 1.8) = 1.8.
                val acceptableWidth = pt1.distanceTo(pt2) * 0.028f
                val actualWidth = if (acceptableWidth > wo.lowBound * koef) wo.lowBound * koef else acceptableWidth.toDouble()
                // The piece is tilted PI/5 from the thread, and its width size / cos(PI/5)
                // projects back onto the thread as exactly size.
                val bd1 = (1..count).map { i ->
                    val p = pt1 +
                            v * (length * i + size * (i - 1)) / v.value +
                            v.normal().withLength(size / 2 / cos(PI / 5) * sin(PI / 5))
                    val w = size / cos(PI / 5)
                    val a = sc.createBody(
                        Rectangle(p.x, p.y, w, actualWidth, v.angle - PI / 5),
                        rotation = Rotation(v.value * 0.3 * 0.0001),
                        groupIndex = 0.0,
                        materialTypes = MaterialTypes.nylonRope,
                        fixtureData = f
                    )
                    // The locked alias writes isDynamic, so this sets each piece to dynamic after
                    // createBody.
                    a.settings().locked = true
                    a
                }

                // The fixture passed to createBody holds an empty list until this line fills it
                // with the new bodies.
                f.objects.addAll(bd1)
                bd1.forEach {
                    wo.addObject(it)
                }
                val start: Particle = bd1.first()
                val end = bd1.last()
                val startRect = start.shape() as Rectangle
                val startCorner = startRect.p3()
                // The anchor on the piece's first end is the midpoint of corner 2 and corner 3.
                val f1 = Point2((startRect.x2 + startCorner.x) / 2, (startRect.y2 + startCorner.y) / 2)
                val b1 = pt1 distanceTo f1
                // Here a is draw's first solid again, because the lambda's a is out of scope;
                // distance b1 keeps the gap from pt1 as placed.
                sc.addJoint(a, start, pt1, f1, JointParams(distance = b1))
                val endRect = end.shape() as Rectangle
                val endCorner = endRect.p4()
                // The far end of the last piece is the midpoint of corner 1 and corner 4, and it
                // is tied to b at pt2.
                val f3 = Point2((endRect.x1 + endCorner.x) / 2, (endRect.y1 + endCorner.y) / 2)
                val b3 = pt2 distanceTo f3
                sc.addJoint(end, b, f3, pt2, JointParams(distance = b3))
            }

            else -> {

                sc.addJoint(
                    a, b,
                    s, e,
                    when (type) {
                        PinType.spring -> JointParams(
                            distance = s distanceTo e,
                            attemptsOverride = params?.attemptsOverride ?: 200.0
                        )

                        PinType.bracket -> JointParams(
                            distance = s distanceTo e,
                            freeze = true
                        )

                        PinType.glue -> JointParams(
                            distance = (s distanceTo e) * 0.8,
                            glue = params?.glue
                        )

                        else -> error("no thread or nail here")
                    }
                )
            }
        }
    }

    fun nailPoint(): Point2 {
        // Throws IllegalArgumentException for any type other than nail.
        require(type == PinType.nail)
        val distance = pt1.distanceTo(pt2)
        // Shifts by a fifth of the pt1–pt2 distance, minus in x and plus in y: a distance of 10
        // gives (pt1.x - 2, pt1.y + 2).
        return Point2(
            x = pt1.x + distance * -0.2,
            y = pt1.y + -distance * -0.2
        )
    }
}

// Named forms of the geometry constructors, and the names this file uses for model members and
// vector helpers (file-private).
private fun Circle(x: Double, y: Double, r: Double) = Circle(x, y, r)
private fun Rectangle(x1: Double, y1: Double, width: Double, height: Double, angle: Double) =
    Rectangle(x1, y1, width, height, angle)
private fun Point2(x: Double, y: Double) = Point2(x, y)
private fun FixtureData(name: String, objects: List<Solid>, characteristics: ConfigOverrides) =
    FixtureData(name, objects, characteristics)
// A spring's attempts override is its spring coefficient; a frozen joint keeps a fixed distance.
private fun JointParams(distance: Double, attemptsOverride: Double) =
    JointParams(distance = distance, springCoef = attemptsOverride)
private fun JointParams(distance: Double, freeze: Boolean) =
    JointParams(distance = distance, isFixedDistance = freeze)
/**
 * This is the read side of the spring mapping, so params?.attemptsOverride in draw returns the
 * saved spring coefficient.
 */
private val JointParams.attemptsOverride get() = springCoef
private val FixtureData.objects get() = members
private val Circle.r get() = radius
private fun Circle.toPoint() = SupportUtils.toPoint(this)
private fun Rectangle.p3() = Point2(x3, y3)
private fun Rectangle.p4() = Point2(x4, y4)
private fun Solid.shape() = shape
private fun Solid.fixtureData() = fixture
private fun Shape.center() = center
// A body's settings are its own flags; locked is isDynamic, as NodeFactory.createBody sets it.
private fun Particle.settings() = this
private var Particle.locked: Boolean
    get() = isDynamic
    set(value) { isDynamic = value }
private infix fun Point2.vectorTo(other: Point2) = vectorTo(other)
private infix fun Point2.distanceTo(other: Point2) = distanceTo(other)
/**
 * Vector arithmetic goes through CloseUtils; in draw, v * d / v.value scales v to length d.
 */
private operator fun Vector.times(factor: Double) = CloseUtils.scaleVector(this, factor)
private operator fun Vector.div(divisor: Double) = CloseUtils.divideVector(this, divisor)
private fun Vector.normal() = CloseUtils.perpendicular(this)
private fun Vector.withLength(length: Double) = CloseUtils.withLength(this, length)
