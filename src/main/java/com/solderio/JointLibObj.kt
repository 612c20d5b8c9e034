package com.solderio

import app.game.MaterialTypes
import app.game.Payload
import app.game.PinType
import geom.Circle
import geom.Point2
import geom.PointSerializer
import geom.Rectangle
import geom.Shape
import geom.Vectors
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
import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Serializable
data class JointLibObj(
    val type: PinType,
    @Serializable(PointSerializer::class)
    var pt1: Point2,
    @Serializable(PointSerializer::class)
    var pt2: Point2,
    @Serializable(JointParamsSerializer::class)
    val params: JointParams? = null
) : Payload() {
    /**
     * Nail gives a circle at pt1 with radius |pt1 pt2|; bracket gives the midpoint circle; other
     * types give a bar along pt1 to pt2.
     */
    fun shape(): Shape {
        return when (type) {
            PinType.nail -> {
                Circle(
                    pt1.x,
                    pt1.y,
                    pt1.distanceTo(pt2)
                )
            }
            PinType.bracket -> midpoint()

            else -> {
                val vector = pt1.vectorTo(pt2)

                // Bar thickness is length divided by this factor: a 62.4-long spring bar is 10
                // thick.
                val factor = when(type) {
                    PinType.spring -> 6.24
                    PinType.thread -> 3.0
                    PinType.glue -> 11.42
                    else -> error("no or nail glue")
                }

                val bd = vector.value / factor

                // Half the thickness, turned a quarter turn from the segment, offsets the bar's
                // start from pt1.
                val s = Vectors.polar(bd / 2, vector.angle + PI / 2)

                val point = pt1 + s

                Rectangle(
                    point.x,
                    point.y,
                    vector.value,
                    bd,
                    vector.angle
                )
            }
        }
    }

    fun midpoint() = Circle(
        (pt1.x + pt2.x) / 2,
        (pt1.y + pt2.y) / 2,
        pt1.distanceTo(pt2) / 2
    )


    // Samples the midpoint circle and picks the middle sample lying inside each solid.
    fun findEndpoints(to: Solid, t: Solid): Pair<Point2?, Point2?> {
        val mid = midpoint()
        // 30 evenly spaced points on the midpoint circle, 12 degrees apart.
        val poly = (0 until 30).map {
            SupportUtils.toPoint(mid) + Vectors.polar(mid.radius, 2 * PI * it / 30)
        }
        val inFirst = poly.filter {
            to.shape
                .contains(it)
        }
        // Middle of the samples inside the solid; null if none fall inside.
        val a = inFirst.getOrNull(inFirst.size / 2)
        val inSecond = poly.filter {
            t.shape.contains(it)
        }
        val b = inSecond.getOrNull(inSecond.size / 2)
        return a to b
    }

    fun draw(a: Solid, b: Solid, sc: NodeFactory, wo: ObjectContainer) {
        // Only the bracket type can yield a null endpoint; then no joint is made.
        val (startPoint1, endPoint1) = if (type == PinType.bracket) findEndpoints(a, b) else pt1 to pt2
        val s = startPoint1 ?: return
        val e = endPoint1 ?: return

        when (type) {
            PinType.nail -> {
                val p = nailPoint()
                // A fixture named "stick" keeps the default friction; otherwise params'
                // frictionCoef is used, or 1.0.
                val stick = a.fixture?.name == "stick"
                val newParams = if (stick) {
                    JointParams.DEFAULT
                } else {
                    JointParams.DEFAULT.copy(frictionCoef = params?.frictionCoef ?: 1.0)
                }
                val of1 = a.shape.center.vectorTo(p)
                sc.addPinJoint(a, of1.value, of1.angle, p, newParams)
            }

            PinType.thread -> {
                val v = pt1.vectorTo(pt2)
                val count = 1
                // With count 1 the body is 30% of the span and starts 35% along it: a span of 100
                // gives size 30 at offset 35.
                val size = v.value / count * 0.3
                val bodies = mutableListOf<Particle>()

                val d = ConfigOverrides()
                val f = FixtureData(
                    "threadDoubleLib",
                    bodies,
                    d
                )


                val length = (v.value - size * count) / 2
                val koef = 0.0045

                // Width is 2.8% of the span, capped at lowBound * 0.0045.
                val acceptableWidth = pt1.distanceTo(pt2) * 0.028f
                val actualWidth = if (acceptableWidth > wo.lowBound * koef) wo.lowBound * koef else acceptableWidth.toDouble()
                val bd1 = (1..count).map { i ->
                    val p = pt1 +
                            CloseUtils.divideVector(CloseUtils.scaleVector(v, length * i + size * (i - 1)), v.value) +
                            CloseUtils.withLength(CloseUtils.perpendicular(v), size / 2 / cos(PI / 5) * sin(PI / 5))
                    val w = size / cos(PI / 5)
                    val a = sc.createBody(
                        Rectangle(p.x, p.y, w, actualWidth, v.angle - PI / 4),
                        rotation = Rotation(v.value * 0.3 * 0.0001),
                        groupIndex = 0.0,
                        materialTypes = MaterialTypes.nylonRope,
                        fixtureData = f
                    )
                    a.isDynamic = true
                    a
                }

                f.members.addAll(bd1)
                bd1.forEach {
                    wo.addObject(it)
                }
                val start: Particle = bd1.first()
                val end = bd1.last()
                val startRect = start.shape as Rectangle
                val startCorner = startRect.vertices()[2]
                val f1 = Point2((startRect.x2 + startCorner.x) / 2, (startRect.y2 + startCorner.y) / 2)
                // Rest length is the current gap, so the joint starts without tension.
                val b1 = pt1.distanceTo(f1)
                sc.addJoint(a, start, pt1, f1, JointParams(distance = b1))
                val endRect = end.shape as Rectangle
                val endCorner = endRect.vertices()[3]
                val f3 = Point2((endRect.x1 + endCorner.x) / 2, (endRect.y1 + endCorner.y) / 2)
                val b3 = pt2.distanceTo(f3)
                sc.addJoint(end, b, f3, pt2, JointParams(distance = b3))
            }

            else -> {

                sc.addJoint(
                    a, b,
                    s, e,
                    when (type) {
                        PinType.spring -> JointParams(
                            distance = s.distanceTo(e),
                            springCoef = params?.springCoef ?: 200.0
                        )

                        PinType.glue -> JointParams(
                            distance = s.distanceTo(e),
                            isFixedDistance = true
                        )

                        // Rest length is 80% of the gap between the sampled points.
                        PinType.bracket -> JointParams(
                            distance = s.distanceTo(e) * 0.8,
                            glue = params?.glue
                        )

                        else -> error("no thread or nail here")
                    }
                )
            }
        }
    }

    fun nailPoint(): Point2 {
        // Throws for any type other than nail.
        require(type == PinType.nail)
        val distance = pt1.distanceTo(pt2)
        // Offsets pt1 by 0.2 times the distance: a distance of 10 gives (x - 2, y + 2).
        return Point2(
            pt1.x + distance * -0.2,
            pt1.y + -distance * -0.2
        )
    }
}
