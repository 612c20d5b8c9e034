@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util3

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log

import android.net.Uri

import callbacks.TaskCallback

import com.solderio.global.Globals
import com.solderio.global.LevelSession
import com.solderio.global.Strings
import com.solderio.global.GraphicsUtils
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import common.Extensions

import game.ActiveElement
import app.game.AppInstallUtils
import game.CloseAction
import game.Element
import game.EmptyAction
import app.util2.ErrorLogger
import game.GameFlags
import game.HideLabelsAction
import app.game.MainGameActivityHelper
import app.game.ReviewFlowCallback
import app.game.ReviewRequestFailureListener
import app.game.ReviewRequestListener
import game.ScreenAction
import game.ScreenCallback
import game.SensorIntroAction
import app.game.SensorTuningAction
import game.TimedEntry
import game.ToggleAction

import geom.Circle
import geom.CompositeShape
import geometry.Contact
import geometry.EdgeCrossing
import geometry.EdgeHits
import geom.Line
import geom.Point2
import geom.Polygon
import geom.Rectangle
import geom.RigidPolygon
import geom.Segment
import geom.Shape
import geom.Vectors

import loading.RestoreException
import loading.WorldChecks

import app.util2.CoreUtils

import physics.ActuatorForce
import physics.AnchorState
import physics.AnchoredSpring
import physics.Body
import physics.ForceState
import physics.LinkForce
import physics.LinkState
import physics.MotorForce
import physics.MotorState
import physics.World

import polygons.EdgeMath

import world.PhysParam

import ui.AlignEnd
import ui.AlignStart
import ui.Button
import ui.CloseButtons
import ui.Label
import ui.Labels
import ui.Layout
import ui.ListAction
import ui.TextSize
import ui.VideoAction

import kotlin.math.PI

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.NullableSerializer

abstract class Helpers {

    companion object {

        // Read by showReviewDialog, where the entry's time decides freshness and its value must be
        // a ReviewInfo.
        @JvmField
        var cachedReviewInfo: TimedEntry? = null

        // An already-nullable serializer is returned as is, so nullable types are never wrapped
        // twice.
        @JvmStatic
        fun <T : Any> nullableSerializer(serializer: KSerializer<T>): KSerializer<T?> {
            if (serializer.descriptor.isNullable) {
                @Suppress("UNCHECKED_CAST")
                return serializer as KSerializer<T?>
            }
            return NullableSerializer(serializer)
        }

        @JvmStatic
        fun scheduleListAction(list: List<Any?>, delay: Long) {
            Globals.runDelayed(delay, ListAction(list, 0))
        }

        // Returns the points where the segment meets the circle, from zero to two. A tangent
        // yields the same point twice.
        @JvmStatic
        fun segmentCircleIntersections(segment: Line, circle: Circle): List<Point2> {
            // Slopes beyond 1e6 in magnitude are handled as vertical, so huge slopes never enter
            // the quadratic.
            val vertical = Math.abs(segment.slope()) > 1.0E6
            val radius = circle.radius
            val y0 = segment.y0
            val x0 = segment.x0
            if (!vertical) {
                val slope = segment.slope()
                val intercept = y0 - slope * x0
                // take the circle's y as the origin
                val shiftedIntercept = intercept - circle.y
                val cx = circle.x

                // Solving for x gives the following quadratic equation
                // (k^2 + 1)x^2 + 2*(k*b - a)x + (a^2 + b^2 - r^2) = 0
                val qa = slope * slope + 1
                val two = 2.0
                val qb = two * slope * shiftedIntercept - two * cx
                val discriminant = qb * qb - 4 * qa * (cx * cx + (shiftedIntercept * shiftedIntercept - radius * radius))
                // A negative discriminant means the line misses the circle and the result is
                // empty.
                val roots = if (discriminant >= 0.0) {
                    val root = StrictMath.sqrt(discriminant)
                    doubleArrayOf((-qb - root) / two / qa, (-qb + root) / two / qa)
                } else {
                    null
                }
                if (roots != null) {
                    return buildList(2) {
                        for (x in roots) {
                            val x2 = segment.x1
                            val minX = if (x0 > x2) x2 else x0
                            val maxX = if (x0 < x2) x2 else x0
                            // Roots are kept only inside the segment's x-range. y uses the
                            // unshifted intercept, because shiftedIntercept serves only the
                            // quadratic.
                            if (x <= maxX && minX <= x) {
                                add(Point2(x, slope * x + intercept))
                            }
                        }
                    }
                }
            } else {
                // vertical line
                val cx = circle.x
                // The line x = x0 meets the circle only within one radius of its center; otherwise
                // nothing is returned.
                if (cx - radius <= x0 && x0 <= cx + radius) {
                    val dx = x0 - cx
                    val deltaY = StrictMath.sqrt(radius * radius - dx * dx)
                    val cy = circle.y
                    val ys = doubleArrayOf(cy + deltaY, cy - deltaY)
                    return buildList(2) {
                        for (y in ys) {
                            val y2 = segment.y1
                            val minY = if (y0 > y2) y2 else y0
                            val maxY = if (y0 < y2) y2 else y0
                            if (minY <= y && y <= maxY) {
                                add(Point2(x0, y))
                            }
                        }
                    }
                }
            }
            return emptyList()
        }

        // Computes contacts between two shapes; each contact carries an angle, a depth and a
        // point. The result is null when the bounding boxes are apart, when two polygons cross at
        // exactly one point, or when circles do not overlap. It is an empty list when two
        // polygons' boxes overlap but no edges cross.
        @JvmStatic
        fun intersect(shape1: Shape, shape2: Shape): List<Contact>? {
            if (shape1 is Polygon && shape2 is Polygon) {
                if (!boundsDisjoint(shape1, shape2)) {
                    val edges1 = shape1.edges()
                    val edges2 = shape2.edges()

                    // Every edge pair is tested, so crossings are listed in shape1's edge order,
                    // then shape2's.
                    val intersections = ArrayList<EdgeCrossing>(5)
                    for (i in edges1.indices) {
                        val edge1 = edges1[i]
                        for (j in edges2.indices) {
                            val edge2 = edges2[j]
                            val intersection = edge1.intersect(edge2)
                            if (intersection != null) {
                                intersections.add(EdgeCrossing(edge1, edge2, intersection, shape1, shape2))
                            }
                        }
                    }
                    if (intersections.isEmpty()) {
                        return emptyList()
                    }
                    // Two crossings are matched against the patterns below in order and the first
                    // that fits wins. centerContact covers any other count or layout.
                    if (intersections.size != 1) {
                        // A four-sided shape crossed four times by a triangle is handled by
                        // grouping the crossings per edge of the four-sided shape. The arguments
                        // are swapped so that shape always comes first.
                        if (intersections.size == 4 && shape1.vertexCount() == 4 && shape2.vertexCount() == 3) {
                            return groupedIntersections(intersections, 0, shape1, shape2)
                        }
                        if (intersections.size == 4 && shape2.vertexCount() == 4 && shape1.vertexCount() == 3) {
                            return groupedIntersections(intersections, 1, shape2, shape1)
                        }
                        if (intersections.size == 2) {
                            val intersection1 = intersections[0]
                            val intersection2 = intersections[1]
                            // Both crossings lie on one edge of shape1. That edge is treated as
                            // shared if shape2's edge between the two crossed ones lies wholly
                            // inside shape1, or if shape2 is a rectangle crossed on opposite
                            // sides.
                            if (intersection1.edgeIndex(0) == intersection2.edgeIndex(0)) {
                                if (shape2 is RigidPolygon) {
                                    val between = EdgeMath.edgeBetween(
                                        intersection1.edgeIndex(1), intersection2.edgeIndex(1), intersection1.edgeCount(1)
                                    )
                                    if (between != null) {
                                        val other: Segment = edges2[between.toInt()]
                                        if (shape1.contains(other.startPoint()) && shape1.contains(other.endPoint())) {
                                            return sharedEdgeIntersection(edges1, intersection1, intersection2, 1)
                                        }
                                    }
                                }
                                if (shape2 is Rectangle && intersection1.opposite(intersection2, 1)) {
                                    return sharedEdgeIntersection(edges1, intersection1, intersection2, 1)
                                }
                            }
                            // The same test with the roles of the shapes swapped.
                            if (intersection1.edgeIndex(1) == intersection2.edgeIndex(1)) {
                                if (shape1 is RigidPolygon) {
                                    val between = EdgeMath.edgeBetween(
                                        intersection1.edgeIndex(0), intersection2.edgeIndex(0), intersection1.edgeCount(0)
                                    )
                                    if (between != null) {
                                        val other: Segment = edges1[between.toInt()]
                                        if (shape2.contains(other.startPoint()) && shape2.contains(other.endPoint())) {
                                            return sharedEdgeIntersection(edges2, intersection1, intersection2, 0)
                                        }
                                    }
                                }
                                if (shape1 is Rectangle && intersection1.opposite(intersection2, 0)) {
                                    return sharedEdgeIntersection(edges2, intersection1, intersection2, 0)
                                }
                            }
                            // One edge of shape1 crosses two adjacent edges of shape2, so the
                            // corner those edges share becomes the contact point.
                            if (intersection1.edgeIndex(0) == intersection2.edgeIndex(0) && intersection1.adjacent(intersection2, 1)) {
                                return cornerIntersection(
                                    intersection1, intersection2, edges2[intersection1.sharedVertex(intersection2, 1)].startPoint(), true
                                )
                            }
                            if (intersection1.edgeIndex(1) == intersection2.edgeIndex(1) && intersection1.adjacent(intersection2, 0)) {
                                return cornerIntersection(
                                    intersection1, intersection2, edges1[intersection1.sharedVertex(intersection2, 0)].startPoint(), false
                                )
                            }
                            // Each shape contributes a corner, baseA from shape1 and baseB from
                            // shape2. The distances from each crossing to both corners decide
                            // between one contact along the corner-to-corner segment and two
                            // contacts at the crossings.
                            if (intersection1.adjacent(intersection2, 0) && intersection1.adjacent(intersection2, 1)) {
                                val baseA = edges1[intersection1.sharedVertex(intersection2, 0)].startPoint()
                                val baseB = edges2[intersection1.sharedVertex(intersection2, 1)].startPoint()
                                val line: Segment = Line(baseB, baseA, 0)

                                val pointA = intersection1.point
                                val ax = pointA.x
                                val baseAx = baseA.x
                                val dxAToA = ax - baseAx
                                val ay = pointA.y
                                val baseAy = baseA.y
                                val dyAToA = ay - baseAy
                                val distanceAToA = StrictMath.sqrt(dyAToA * dyAToA + dxAToA * dxAToA)
                                val pointB = intersection2.point
                                val bx = pointB.x
                                val dxBToA = bx - baseAx
                                val by = pointB.y
                                val dyBToA = by - baseAy
                                val distanceBToA = StrictMath.sqrt(dyBToA * dyBToA + dxBToA * dxBToA)
                                val baseBx = baseB.x
                                val dxAToB = ax - baseBx
                                val baseBy = baseB.y
                                val dyAToB = ay - baseBy
                                val distanceAToB = StrictMath.sqrt(dyAToB * dyAToB + dxAToB * dxAToB)
                                val dxBToB = bx - baseBx
                                val dyBToB = by - baseBy
                                val distanceBToB = StrictMath.sqrt(dyBToB * dyBToB + dxBToB * dxBToB)
                                val sumCross = distanceAToB + distanceBToA
                                val sumDirect = distanceAToA + distanceBToB

                                // The ratio is inverted when shape1's shared vertex index is
                                // nonzero, which flips the sign of the tilt below.
                                val flipped = intersection1.sharedVertex(intersection2, 0) != 0
                                val ratio = if (flipped) {
                                    sumDirect / sumCross
                                } else {
                                    sumCross / sumDirect
                                }
                                // Ratios within [1/3, 3] give one contact at the segment's
                                // midpoint, with the segment's length as depth, tilted by atan((r
                                // - 1/r) / 2). A ratio of 1 gives no tilt; a ratio of 3 tilts by
                                // atan(4/3), about 0.93 rad.
                                if (1.0 / 3.0 <= ratio && ratio <= 3.0) {
                                    val tilt = StrictMath.atan((ratio - 1.0 / ratio) / 2)
                                    val angle = line.angle() + tilt
                                    // angle - PI + -PI subtracts 2π, bringing angles above π back
                                    // into range.
                                    val wrapped = if (angle > PI) angle - PI + -PI else angle
                                    val midpoint = line.midpoint()
                                    val length = line.length()
                                    return listOf(Contact(wrapped, length, midpoint))
                                }

                                // The test is true when sumDirect is at least sumCross. The angle
                                // is then perpendicular to the direction from baseA to the first
                                // crossing; otherwise it uses the second crossing.
                                val shortAngle = CoreUtils.normalizeAngle(
                                    if (sumDirect == (if (sumDirect < sumCross) sumCross else sumDirect))
                                        StrictMath.atan2(dyAToA, dxAToA) - PI / 2
                                    else
                                        StrictMath.atan2(dyBToA, dxBToA) + PI / 2
                                )
                                val angle = if (!flipped) CoreUtils.shiftAngle(shortAngle) else shortAngle

                                // Each crossing's depth is its distance to the nearer of the two
                                // corners.
                                val depthB = if (distanceBToA > distanceBToB) distanceBToB else distanceBToA
                                val contactB = Contact(angle, depthB, pointB)
                                val depthA = if (distanceAToB > distanceAToA) distanceAToA else distanceAToB
                                return listOf(contactB, Contact(angle, depthA, pointA))
                            }

                            // Two rectangles whose crossed edges are opposite on one rectangle and
                            // adjacent on the other.
                            val firstIsRectangle = shape1 is Rectangle
                            if (firstIsRectangle && shape2 is Rectangle &&
                                intersection1.opposite(intersection2, 0) && intersection1.adjacent(intersection2, 1)
                            ) {
                                return diagonalIntersection(edges2, edges1, intersection1, intersection2, shape2, 1)
                            }
                            if (firstIsRectangle && shape2 is Rectangle &&
                                intersection1.opposite(intersection2, 1) && intersection1.adjacent(intersection2, 0)
                            ) {
                                return diagonalIntersection(edges1, edges2, intersection1, intersection2, shape1 as Rectangle, 0)
                            }
                            return centerContact(shape1, shape2)
                        }
                        return centerContact(shape1, shape2)
                    }
                }
            } else if (shape1 is Circle && shape2 is Polygon) {
                // The pair is passed to intersectPolygonCircle in swapped order, so each angle is
                // reversed.
                val contacts = intersectPolygonCircle(shape2, shape1)
                if (contacts != null) {
                    return contacts.map { Contact(CoreUtils.shiftAngle(it.angle), it.depth, it.point) }
                }
            } else {
                if (shape2 is Circle && shape1 is Polygon) {
                    return intersectPolygonCircle(shape1, shape2)
                }
                // Reached for every pair except circle-circle. Compound shapes are split and each
                // part is tested against the other shape, where a null from a part adds nothing.
                // Any other pair throws.
                if (shape1 !is Circle || shape2 !is Circle) {
                    if (shape1 is CompositeShape) {
                        val intersections = ArrayList<Contact>()
                        for (shapeA in shape1.parts_) {
                            intersections.addAll(intersect(shapeA, shape2) ?: emptyList())
                        }
                        return intersections
                    }
                    if (shape2 !is CompositeShape) {
                        throw UnsupportedOperationException()
                    }
                    val intersections = ArrayList<Contact>()
                    for (shapeB in shape2.parts_) {
                        intersections.addAll(intersect(shape1, shapeB) ?: emptyList())
                    }
                    return intersections
                }
                // Circles overlap when the radii sum exceeds the distance between their centers.
                // With radii 2 and 3 at distance 4, the depth is 1 and the point lies 2.5 from the
                // first center toward the second.
                val centerA = shape1.center
                val centerB = shape2.center
                val line: Segment = Line(centerA, centerB, 0)
                val radiusA = shape1.radius
                val overlappingDistance = shape2.radius + radiusA - line.length()
                if (overlappingDistance > 0.0) {
                    val angle = line.angle()
                    val offset = Vectors.polar(overlappingDistance / 2.0 + radiusA, angle)
                    val x = offset.x + shape1.center.x
                    val y = offset.y + shape1.center.y
                    return listOf(Contact(angle, overlappingDistance, Point2(x, y)))
                }
            }
            return null
        }

        // Contacts between a polygon and a circle, chosen by how many edges the circle crosses and
        // at how many points. Returns null when the boxes are apart or no edge meets the circle.
        // centerContact covers layouts not handled below.
        @JvmStatic
        fun intersectPolygonCircle(rect: Polygon, circle: Circle): List<Contact>? {
            if (!boundsDisjoint(rect, circle)) {
                val edges = rect.edges()

                val intersections = ArrayList<EdgeHits>()
                for (edge in edges) {
                    val points = segmentCircleIntersections(edge, circle)
                    val hits = if (points.isNotEmpty()) {
                        EdgeHits(edge.lineIdx, points)
                    } else {
                        null
                    }
                    if (hits != null) intersections.add(hits)
                }

                if (!intersections.isEmpty()) {
                    if (intersections.size == 1) {
                        val points = intersections[0].points
                        // A single touching point gives depth 0, angled from the point toward the
                        // circle's center.
                        if (points.size == 1) {
                            val point = points[0]
                            val center = circle.center
                            val angle = StrictMath.atan2(center.y - point.y, center.x - point.x)
                            return listOf(Contact(angle, 0.0, points[0]))
                        }
                        // One edge cut twice: the contact sits at the chord's midpoint with the
                        // sagitta r - sqrt(r² - (c/2)²) as depth. With r 5 and chord 8 the depth
                        // is 2. If the root is not finite, the depth becomes r.
                        if (points.size == 2) {
                            val first = points[0]
                            val second = points[1]
                            val two = 2.0
                            val dx = (second.x + first.x) / two
                            val dy = (second.y + first.y) / two
                            val middle = Point2(dx, dy)
                            val start = points[0]
                            val end = points[1]
                            val chordX = end.x - start.x
                            val chordY = end.y - start.y
                            val halfChord = StrictMath.sqrt(chordY * chordY + chordX * chordX) / two
                            val center = circle.center
                            val angle = StrictMath.atan2(center.y - dy, center.x - dx)
                            val radius = circle.radius
                            val root = StrictMath.sqrt(radius * radius - halfChord * halfChord)
                            val finiteRoot = root.takeIf { !it.isInfinite() && !it.isNaN() }
                            return listOf(Contact(angle, radius - (finiteRoot ?: 0.0), middle))
                        }
                        return centerContact(rect, circle)
                    }

                    if (intersections.size == 2) {
                        val indices = intersections.map { it.index }
                        // Two adjacent edges hit once each, so the circle covers the corner they
                        // share.
                        if (EdgeMath.areAdjacent(indices[0], indices[1], rect) &&
                            intersections.all { it.points.size == 1 }
                        ) {
                            require(intersections.all { it.points.size == 1 })

                            val firstIndex = indices[0]
                            val secondIndex = indices[1]
                            val startIndex = if (firstIndex < secondIndex) secondIndex else firstIndex
                            val endIndex = if (firstIndex > secondIndex) secondIndex else firstIndex

                            // The last and the first edge meet at the first vertex
                            val basePoint = edges[if (startIndex == rect.vertexCount() - 1 && endIndex == 0) 0 else startIndex].startPoint()
                            val edgeA = intersections[0].points.first()
                            val edgeB = intersections[1].points.first()
                            // distanceA * distanceB / |AB| is the corner's height above the chord
                            // when the corner is a right angle. With legs 3 and 4 and chord 5 it
                            // is 2.4.
                            val distanceA = basePoint.distanceTo(edgeA)
                            val distanceB = basePoint.distanceTo(edgeB)
                            val edgeABDistance = edgeA.distanceTo(edgeB)
                            val distance = distanceA * distanceB / edgeABDistance
                            val center = circle.center
                            val limit = 4.0

                            // If one leg is more than 4 times the other, the contact moves to the
                            // circle center's projection onto the long leg's edge. That point is
                            // kept only if it lies nearer the hit point than the corner does;
                            // otherwise the chord's midpoint is used.
                            var intersection: Point2? = if (distanceA / distanceB > limit) {
                                edges[intersections[0].index].perpendicularFoot(center).takeIf {
                                    it.distanceTo(edgeA) < basePoint.distanceTo(edgeA)
                                }
                            } else if (!(distanceB / distanceA > limit)) {
                                null
                            } else {
                                edges[intersections[1].index].perpendicularFoot(center).takeIf {
                                    it.distanceTo(edgeB) < basePoint.distanceTo(edgeB)
                                }
                            }
                            if (intersection == null) {
                                val two = 2.0
                                val dy = (edgeB.y + edgeA.y) / two
                                intersection = Point2((edgeB.x + edgeA.x) / two, dy)
                            }
                            val angle = intersection.angleTo(center)
                            // Depth is the chord's sagitta plus the corner height.
                            val depth = sagitta(circle, edgeABDistance) + distance
                            return listOf(Contact(angle, depth, intersection))
                        }

                        val isRectangle = rect is Rectangle
                        // A rectangle cut once on each of two opposite edges, so the chord spans
                        // it. The depth follows the ray from the chord midpoint toward the circle
                        // center, via the side edges next to the hit edges.
                        if (isRectangle && EdgeMath.areOpposite(indices[0], indices[1], rect) &&
                            intersections.all { it.points.size == 1 }
                        ) {
                            val edgeA = intersections[0].points.first()
                            val edgeB = intersections[1].points.first()
                            val two = 2.0
                            val centerY = (edgeB.y + edgeA.y) / two
                            val center = Point2((edgeB.x + edgeA.x) / two, centerY)
                            val circleCenter = circle.center
                            val diffCircleToCenter: Segment = Line(center, circleCenter, 0)
                            // index + 1 selects the edge after each hit edge; % 4 relies on the
                            // rectangle having four edges.
                            var edge: Segment = edges[(intersections[0].index + 1) % 4]
                            val otherEdge: Segment = edges[(intersections[1].index + 1) % 4]
                            val firstCrossing = diffCircleToCenter.intersect(edge)
                            // The second side edge is used only when the ray misses the first.
                            val crossing = firstCrossing ?: diffCircleToCenter.intersect(otherEdge)
                            val depth: Double
                            if (crossing != null) {
                                if (firstCrossing == null) {
                                    edge = otherEdge
                                }
                                var endDistance = edge.endPoint().distanceTo(edgeB)
                                val endDistanceA = edge.endPoint().distanceTo(edgeA)
                                if (endDistance > endDistanceA) {
                                    endDistance = endDistanceA
                                }
                                var startDistance = edge.startPoint().distanceTo(edgeB)
                                val startDistanceA = edge.startPoint().distanceTo(edgeA)
                                if (startDistance > startDistanceA) {
                                    startDistance = startDistanceA
                                }
                                // For each end of the side edge, the distance to the nearer hit
                                // point is taken, and nearest is the larger of the two. It scales
                                // the side length relative to the chord length.
                                val nearest = if (endDistance < startDistance) startDistance else endDistance
                                val scaled = edge.length() * nearest / edgeA.distanceTo(edgeB)
                                val toCrossing = center.distanceTo(crossing)
                                // The smaller of the scaled length and the distance to the
                                // crossing is added to the sagitta.
                                val y = if (!(toCrossing < scaled)) toCrossing else scaled
                                depth = sagitta(circle, edgeA.distanceTo(edgeB)) + y
                            } else {
                                // When the ray meets neither side edge, depth runs from the chord
                                // midpoint to the first hit edge's start if that lies inside the
                                // circle, else to its end.
                                val firstEdge: Segment = edges[intersections[0].index]
                                val inside = firstEdge.startPoint().takeIf { circle.contains(it) }
                                depth = center.distanceTo(inside ?: firstEdge.endPoint())
                            }
                            val angle = diffCircleToCenter.angle()
                            return listOf(Contact(angle, depth, center))
                        }

                        // Opposite edges cut twice each: the contact uses whichever chord midpoint
                        // is nearer the circle center, with that distance as depth. On a tie the
                        // second is used.
                        if (isRectangle && EdgeMath.areOpposite(indices[0], indices[1], rect)) {
                            if (!intersections.all { it.points.size == 2 }) {
                                return centerContact(rect, circle)
                            }
                            val firstHits = intersections[0]
                            val edgeA = firstHits.points[0]
                            val edgeB = firstHits.points[1]
                            val two = 2.0
                            val basePointY = (edgeB.y + edgeA.y) / two
                            val basePoint = Point2((edgeB.x + edgeA.x) / two, basePointY)
                            val secondHits = intersections[1]
                            val edgeC = secondHits.points[0]
                            val edgeD = secondHits.points[1]
                            val basePoint2X = (edgeD.x + edgeC.x) / two
                            val basePoint2Y = (edgeD.y + edgeC.y) / two
                            val basePoint2 = Point2(basePoint2X, basePoint2Y)
                            val distance1 = basePoint.vectorTo(circle.center)
                            val distance2 = basePoint2.vectorTo(circle.center)
                            if (distance2.value > distance1.value) {
                                return listOf(Contact(distance1.angle, distance1.value, basePoint))
                            }
                            return listOf(Contact(distance2.angle, distance2.value, basePoint2))
                        }
                        return centerContact(rect, circle)
                    }
                    return centerContact(rect, circle)
                }
            }
            return null
        }

        // Strict comparisons mean boxes that only touch are not disjoint and go on to the detailed
        // tests.
        @JvmStatic
        fun boundsDisjoint(shape1: Shape, shape2: Shape): Boolean {
            // Cannot intersect
            return shape1.maxX < shape2.minX || shape2.maxX < shape1.minX ||
                shape1.maxY < shape2.minY || shape2.maxY < shape1.minY
        }

        // True once a vertex, or a circle's center, of either shape lies inside the other.
        @JvmStatic
        fun overlaps(shape1: Shape, shape2: Shape): Boolean {
            if (!boundsDisjoint(shape1, shape2)) {
                val points1 = keyPoints(shape1)
                for (i in points1.indices) {
                    if (shape2.contains(points1[i])) {
                        return true
                    }
                }
                val points2 = keyPoints(shape2)
                for (i in points2.indices) {
                    if (shape1.contains(points2[i])) {
                        return true
                    }
                }
                return false
            }
            return false
        }

        @JvmStatic
        fun isFreezeDisabled(): Boolean = !PhysParam.isFreezeEnabled.isEnabled()

        // Opens the store page matching the app's installer. The https link is both the default
        // for that installer and the fallback when no activity handles the chosen intent.
        @JvmStatic
        fun openStorePage(game: MainGameActivityHelper) {
            val installerPackageName = AppInstallUtils.getInstaller(game)
            val activity = game.activity
            // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK with
            // NEW_DOCUMENT opens it in its own task.
            val marketIntentHttp = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
            ).addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
            // Unknown installers, and no installer at all, get the market: scheme.
            val marketIntent = when (installerPackageName) {
                "com.android.vending" -> marketIntentHttp
                "ru.vk.store" -> Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.rustore.ru/catalog/app/" + activity.packageName)
                ).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                else -> Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.packageName)
                ).addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                        or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
            }
            try {
                activity.startActivity(marketIntent)
            } catch (exception: ActivityNotFoundException) {
                activity.startActivity(marketIntentHttp)
            }
        }

        // Shows the in-app review flow. A cached ReviewInfo younger than the online
        // "reviewInfoMaxLifeTime" (60000 ms when unset) is used directly. Otherwise skipRequest
        // calls onFallback at once, and only without it is a new request made.
        @JvmStatic
        fun showReviewDialog(
            game: MainGameActivityHelper,
            skipRequest: Boolean,
            onReviewed: () -> Any?,
            onFallback: () -> Any?
        ) {
            MainGameActivityHelper.eventLogger.logEventWithArgs(
                "rate_dialog_open1",
                "p1" to game.worldList.currentLevel().toString(),
                "p0" to game.appData.likesNum.toString()
            )

            // Taken before any request, so later analytics events can report the delay since this
            // call.
            val currentTime = System.currentTimeMillis()
            val manager = ReviewManagerFactory.create(game.activity)

            val cached = cachedReviewInfo
            if (cached != null) {
                val maxLifeTime = game.appData.onlineConfigInt("reviewInfoMaxLifeTime")
                val fresh = if (GraphicsUtils.isWithinDuration(cached.time, (maxLifeTime ?: 60000).toLong())) cached else null
                if (fresh != null) {
                    MainGameActivityHelper.eventLogger.logEventWithArgs(
                        "rate_dialog_open_cached",
                        "p1" to (System.currentTimeMillis() - fresh.time).toString()
                    )
                    launchReview(manager, game, currentTime, onFallback, onReviewed, fresh.value as ReviewInfo)
                    return
                }
            }
            if (skipRequest) {
                onFallback.invoke()
                return
            }

            manager.requestReviewFlow()
                .addOnCompleteListener(
                    ReviewRequestListener(game, currentTime, onFallback, manager, onReviewed)
                )
        }

        // Any exception while launching is logged, marks the crash state and is reported at most
        // once per 10 s, after which onFallback runs.
        @JvmStatic
        fun launchReview(
            manager: ReviewManager,
            game: MainGameActivityHelper,
            requestTime: Long,
            onFallback: () -> Any?,
            onReviewed: () -> Any?,
            info: ReviewInfo
        ) {
            try {
                val flow = manager.launchReviewFlow(game.activity, info)

                MainGameActivityHelper.eventLogger.logEventWithArgs(
                    "rate_dialog_open3",
                    "p1" to (System.currentTimeMillis() - requestTime).toString()
                )

                // A fresh timestamp, so the listeners measure from the launch rather than from the
                // original request.
                val pushTime = System.currentTimeMillis()
                flow.addOnFailureListener(ReviewRequestFailureListener(pushTime, onFallback, game))
                val onSuccess = ReviewFlowCallback(game, pushTime, onFallback, onReviewed)
                flow.addOnSuccessListener(TaskCallback(onSuccess, 6))
            } catch (e: Exception) {
                val message = e.message
                Log.e("SOLDERIO", message, e)
                MainGameActivityHelper.sharedHelper?.playTapSound(true)
                val analytics = MainGameActivityHelper.eventLogger
                if (analytics != null && GraphicsUtils.hasElapsed(analytics.sessionTime, 10000L)) {
                    analytics.sessionTime = System.currentTimeMillis()
                    ErrorLogger.report(message, e, analytics, "phys_error")
                }
                onFallback.invoke()
            }
        }

        // Builds the widgets for the shake prompt; forced only changes the suffix passed to the
        // actions.
        @JvmStatic
        fun shakeVideoWidgets(
            game: MainGameActivityHelper,
            forced: Boolean,
            onClose: () -> Unit
        ): List<Any> {
            val screen = game.gameStore
            val adviceSuffix = if (forced) "_forced" else ""

            val closeButton = CloseButtons.create(
                screen, Layout.ratioY(0.92), Layout.textSize(0.03), null, false, null,
                CloseAction(game, adviceSuffix, onClose), 20
            )
            if (GameFlags.videoMode) {
                var title = Strings.get(2131755141)
                if (!GameFlags.videoMode) {
                    if (!TimeUtils.isWithin(2000, Globals.activity.lastClickTime)) {
                        title = "$title (Youtube)"
                    }
                }
                val widgets: List<Any> = listOf(
                    Layout.textButton(
                        screen, title, Layout.ratioX(0.5), Layout.ratioY(0.78), Layout.textSize(0.03),
                        true, true, VideoAction(game, adviceSuffix, screen, 0)
                    ),
                    closeButton
                )
                val button = Layout.resourceButton(
                    screen, 2131755118, Layout.alignedX(0.05, AlignStart), Layout.alignedY(0.95, AlignEnd),
                    Layout.textSize(0.023), true, true, VideoAction(game, adviceSuffix, screen, 1)
                )
                // The skip button is shown unless the online flag is explicitly false; a missing
                // flag shows it.
                val skipButton =
                    if (game.appData.onlineConfigFlag("showSkipShakeVideoButton") != false) button else null
                if (skipButton != null) {
                    return widgets + skipButton
                }
                return widgets
            }

            // Outside video mode the list is the prompt, the close button and the toggle button,
            // in that order.
            val promptButton = Screen.createPromptButton(0.78f, 6, ScreenAction(game, screen, 3), game.gameStore)
            val widgets: List<Any> = listOf(promptButton, closeButton)
            return widgets + toggleButton(game.gameStore, false, ScreenCallback(game, screen, 8))
        }

        // Saves the setting and attaches the listener with stored calibration. The message box and
        // banner are cleared before showMessage sets its own banner, which a later clear would
        // remove.
        @JvmStatic
        fun enableShaker(host: MainGameActivityHelper, screen: LevelSession) {
            host.appData.isShakerEnabled = true
            updateSensorListener(host, true, false)
            screen.setMessageBox(null)
            screen.setBanner(null)
            showMessage(host.gameStore, 2131755106)
        }

        @JvmStatic
        fun openSensorVideo(screen: LevelSession, playlist: Boolean) {
            MainGameActivityHelper.eventLogger.logEventWithArgs(
                "sensor_open_video",
                "p1" to playlist.toString(),
                "p0" to GameFlags.videoMode.toString()
            )
            if (playlist) {
                screen.host.activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLAYLIST_ID"))
                )
                return
            }
            screen.host.activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/VIDEO_ID"))
            )
        }

        // Preloading is on unless the online value is exactly "false"; a missing value enables it.
        @JvmStatic
        fun preloadReviewInfo(host: MainGameActivityHelper) {
            if (host.appData.onlineConfig("enable_reviewinfo_preload") != "false") {
                ReviewManagerFactory.create(host.activity).requestReviewFlow()
                    .addOnCompleteListener(TaskCallback(host, 5))
            }
        }

        // Polygons give their vertices and circles only their center; any other shape throws
        // IllegalStateException.
        @JvmStatic
        fun keyPoints(shape: Shape): List<Point2> {
            if (shape is Polygon) return shape.vertices()
            if (shape !is Circle) throw IllegalStateException(shape.toString())

            return listOf(shape.center)
        }

        // Restores a map of force states keyed by force id; a null map does nothing. Every id must
        // match a force, or RestoreException is thrown.
        @JvmStatic
        fun restoreForces(world: World, states: Map<String, ForceState>?) {
            if (states != null) {
                // prepare runs before the forces are listed, so the lookup sees the prepared
                // world.
                WorldChecks.prepare(world)
                for ((id, state) in states) {
                    // The force list is rebuilt for every entry. Derived motors resolve their
                    // source and get a new MotorForce each time.
                    val forces = world.bodies.flatMap { body ->
                        body.constraints.flatMap { it.forces(body).asList() } + body.actuators.map { motor ->
                            if (motor.isDerived()) {
                                motor.source.resolve()
                                MotorForce(motor, motor.id, false)
                            } else {
                                motor.force
                            }
                        }
                    }
                    val force = forces.firstOrNull { it.id == id }
                        ?: throw RestoreException("restore, force $id not found among $forces")
                    if (force is LinkForce) {
                        // The state's type must match the force's kind; a mismatch throws
                        // ClassCastException.
                        val linkState = state as LinkState
                        val spring = force.spring
                        spring.setLength(linkState.length, false)
                        val anchorState = linkState.anchor
                        // The anchor moves only when the saved state has one, and the spring must
                        // then be an AnchoredSpring.
                        if (anchorState != null) {
                            val anchor = (spring as AnchoredSpring).anchor
                            anchor.x = anchorState.x
                            anchor.y = anchorState.y
                        }
                        continue
                    }
                    // ActuatorForce is tested before MotorForce, so a force that is both gets only
                    // a target.
                    if (force is ActuatorForce) {
                        val motor = force.motor
                        // Weight is reset to 1.0 before the saved target or value is applied.
                        motor.setWeight(1.0)
                        motor.setTarget((state as MotorState).vector.direction())
                        continue
                    }
                    if (force is MotorForce) {
                        val motor = force.motor
                        motor.setWeight(1.0)
                        motor.setValue((state as MotorState).vector.value)
                    }
                }
            }
        }

        // Height of the arc cut off by a chord: r - sqrt(r² - c²/4). Radius 5 and chord 6 give 1.
        // A chord longer than the diameter makes the root NaN, and the result is then r.
        @JvmStatic
        fun sagitta(circle: Circle, chord: Double): Double {
            val radius = circle.radius
            val root = StrictMath.sqrt(radius * radius - chord * chord / 4)
            val finiteRoot = root.takeIf { !it.isInfinite() && !it.isNaN() }
            return radius - (finiteRoot ?: 0.0)
        }

        // Fallback contact with a fixed depth of 1.0 at the midpoint between the centers, angled
        // from shape1 toward shape2.
        @JvmStatic
        fun centerContact(shape1: Shape, shape2: Shape): List<Contact> {
            val aPoint = shape1.center
            val bPoint = shape2.center

            val line: Segment = Line(aPoint, bPoint, 0)

            return listOf(Contact(line.angle(), 1.0, line.midpoint()))
        }

        // Hidden only when the sensor is off and more than 3 levels are solved with a record.
        @JvmStatic
        fun sensorToggleButton(screen: LevelSession): Button? {
            val game = screen.host
            val button = toggleButton(screen, game.appData.isSensorUsed, EmptyAction(0))
            val visible = if (!game.appData.isSensorUsed) {
                val solvedCount = game.worldList.levels().count { Extensions.isSet(it.record) && it.solved }
                solvedCount <= 3
            } else {
                true
            }
            return if (visible) button else null
        }

        // Contact for two rectangles, anchored at the corner shared by the crossed edges on the
        // side given by edgeFromIntersection. The anchor is projected onto a side edge of the
        // other rectangle, and the contact sits midway with the projection distance as depth.
        @JvmStatic
        fun diagonalIntersection(
            edges: List<Line>,
            edges2: List<Line>,
            intersection: EdgeCrossing,
            intersection2: EdgeCrossing,
            diagElement: Rectangle,
            edgeFromIntersection: Int
        ): List<Contact> {
            val anchorPoint = edges[intersection.sharedVertex(intersection2, edgeFromIntersection)].startPoint()
            val otherSide = if (edgeFromIntersection == 0) 1 else 0

            // The side edge is the one after the crossed edge if that edge's end lies inside
            // diagElement, else the one before; indices wrap within 0..3.
            val nextEdge: Segment = if (diagElement.contains(edges2[intersection.edgeIndex(otherSide)].endPoint())) {
                edges2[(intersection.edgeIndex(otherSide) + 1) % 4]
            } else {
                val previous = intersection.edgeIndex(otherSide) - 1
                edges2[if (previous < 0) 3 else previous]
            }

            val base = nextEdge.perpendicularFoot(anchorPoint)
            val line: Segment = Line(base, anchorPoint, 0)
            val startAngle = line.angle()
            // The angle is negated for side 1.
            val angle = if (edgeFromIntersection != 0) -startAngle else startAngle
            val midpoint = line.midpoint()
            val length = line.length()

            return listOf(Contact(angle, length, midpoint))
        }

        // The order is toggle, tuning, hint, and each is left out when not available. Tuning needs
        // an accelerometer and the sensor in use.
        @JvmStatic
        fun sensorWidgets(screen: LevelSession, showToggle: Boolean): List<Button> {
            var result: List<Button> = emptyList()
            var toggle = sensorToggleButton(screen)
            if (!showToggle) {
                toggle = null
            }
            if (toggle != null) {
                result = result + toggle
            }

            val game = screen.host
            var tuningButton: Button? = null
            var accelerometer = game.shakeSensorReader
            if (accelerometer != null) {
                if (!game.appData.isSensorUsed) {
                    accelerometer = null
                }
                if (accelerometer != null) {
                    tuningButton = Layout.button(
                        screen, 2131755102, Layout.alignedY(0.95, AlignEnd), Layout.textSize(0.025),
                        Layout.alignedX(0.95, AlignEnd), SensorTuningAction(screen, accelerometer, 2), 80
                    )
                }
            }
            if (tuningButton != null) {
                result = result + tuningButton
            }

            val hint = sensorHintButton(screen)
            if (hint != null) {
                return result + hint
            }
            return result
        }

        // Shows a title banner, plus an arrow toward the message box's anchor when a box exists;
        // both are removed after 2500 ms.
        @JvmStatic
        fun showMessage(screen: LevelSession, textId: Int) {
            val titleSize = Layout.textSize(0.06)
            var arrow: Label? = null
            val title = Labels.title(screen, textId, titleSize, null, 12)

            screen.invalidate()

            val messageBox = screen.messageBox
            if (messageBox != null) {
                val arrowY = Layout.ratioY(0.6)
                val arrowSize = Layout.textSize(0.06)
                arrow = Labels.arrow(screen, messageBox.anchor, arrowY, arrowSize)
            }
            screen.setBanner(title)

            if (arrow != null) {
                screen.widgets = screen.widgets + arrow
            }
            screen.postDelayed(2500L, HideLabelsAction(screen, title, arrow, 9))
        }

        // With the sensor on, a help button is shown. Otherwise the intro button appears once at
        // least 2 levels are solved with a record and an accelerometer exists. Its text is 1.3
        // times larger until the shake has been presented, and the intro event is logged each time
        // the button is built.
        @JvmStatic
        fun sensorHintButton(screen: LevelSession): Button? {
            val verticalHelpY = Layout.alignedY(0.95, AlignEnd)
            val verticalHelpSize = Layout.textSize(0.025)
            val game = screen.host

            if (game.appData.isSensorUsed) {
                return Layout.button(
                    screen, 2131755122, verticalHelpY, verticalHelpSize, null,
                    ScreenAction(game, screen, 2), 88
                )
            }
            val solvedCount = game.worldList.levels().count { Extensions.isSet(it.record) && it.solved }
            if (solvedCount >= 2) {
                val accelerometer = game.shakeSensorReader
                if (accelerometer != null) {
                    MainGameActivityHelper.eventLogger.logEvent("sensor_intro0")
                    return Layout.button(
                        screen, 2131755123, verticalHelpY,
                        if (!game.appData.isShakePresented) TextSize(verticalHelpSize.value * 1.3f) else verticalHelpSize,
                        null, SensorIntroAction(game, screen, accelerometer), 88
                    )
                }
            }
            return null
        }

        // Two contacts normal to the shared edge, one per crossing. Each depth is the distance
        // from a crossing to an endpoint of its crossed edge. The endpoint is chosen by whether
        // the first crossed edge's start lies on the shared edge.
        @JvmStatic
        fun sharedEdgeIntersection(
            edges: List<Line>,
            intersection: EdgeCrossing,
            intersection2: EdgeCrossing,
            edgeFromIntersection: Int
        ): List<Contact> {
            val anchor: Segment = edges[intersection.edgeIndex(edgeFromIntersection xor 1)]
            val side = if (anchor.isWithinAngle(intersection.edge(edgeFromIntersection).pointAt(0))) 1 else 0

            val a = intersection.edge(edgeFromIntersection).pointAt(side xor 1)
            val b = intersection2.edge(edgeFromIntersection).pointAt(side)

            val pointA = intersection.point
            val aTrueDistance = pointA.distanceTo(a)
            val pointB = intersection2.point
            val bTrueDistance = pointB.distanceTo(b)

            val baseAngle = CoreUtils.normalizeAngle(anchor.angle() + PI / 2)
            // The normal is reversed for side 0, the opposite of perpendicularAngle.
            val angleBase = if (edgeFromIntersection != 1) CoreUtils.shiftAngle(baseAngle) else baseAngle

            return listOf(Contact(angleBase, bTrueDistance, pointB), Contact(angleBase, aTrueDistance, pointA))
        }

        // With the sensor unused and freeze not allowed, the listener is detached. Otherwise it is
        // attached with a 50000 µs sampling period (20 Hz).
        @JvmStatic
        fun updateSensorListener(host: MainGameActivityHelper, applyCalibration: Boolean, allowFreeze: Boolean) {
            val activity = host as MainGameActivityHelper
            val sensorUsed = activity.appData.isSensorUsed

            if (!sensorUsed && !allowFreeze) {
                activity.shakeSensorReader?.setListener(null)
            } else {
                // A missing accelerometer is reported at most once per 10 s and is then skipped.
                if (activity.shakeSensorReader == null) {
                    Log.e("SOLDERIO", "no accelr created", null)
                    MainGameActivityHelper.sharedHelper?.playTapSound(true)
                    val analytics = MainGameActivityHelper.eventLogger
                    if (analytics != null && GraphicsUtils.hasElapsed(analytics.sessionTime, 10000L)) {
                        analytics.sessionTime = System.currentTimeMillis()
                        ErrorLogger.report("no accelr created", null, analytics, "phys_error")
                    }
                }
                val accelerometer = activity.shakeSensorReader
                if (accelerometer != null) {
                    if (applyCalibration) {
                        val data = activity.appData
                        val horizontal = accelerometer.horizontal
                        horizontal.average = data.sensorHorAvg
                        val sensorVertAvg = data.sensorVertAvg
                        val vertical = accelerometer.vertical
                        vertical.average = sensorVertAvg
                        // Stored calibration replaces the current values. maxAccel is kept when
                        // nothing is stored, and the signs default to 1.
                        val sensorMaxAccel = data.sensorMaxAccel
                        if (sensorMaxAccel != null) {
                            accelerometer.maxAccel = sensorMaxAccel.toFloat()
                        }
                        horizontal.sign = data.sensorHorSign ?: 1.0f
                        vertical.sign = data.sensorVertSign ?: 1.0f
                    }
                    accelerometer.setListener(accelerometer::simulListener)
                    accelerometer.sensorManager.registerListener(
                        accelerometer.eventListener, accelerometer.sensor, 50000
                    )
                }
            }
            // Runs on every path: the freeze feature is switched off and the screen is laid out
            // again.
            PhysParam.isFreezeEnabled.value = 0.0

            val screen = activity.gameStore
            screen.layoutState.dirty = true
            screen.invalidate()
        }

        // Groups the four crossings by the crossed edge of shape1, in the order the crossings were
        // found. Only two adjacent edges crossed twice each are handled; anything else falls back
        // to centerContact.
        @JvmStatic
        fun groupedIntersections(
            intersections: ArrayList<EdgeCrossing>,
            edgeFromIntersection: Int,
            shape1: Polygon,
            shape2: Polygon
        ): List<Contact> {
            val groups = intersections.groupBy { it.edge(edgeFromIntersection).lineIdx }
            if (groups.keys.size == 2) {
                val keySequence = groups.keys
                val first = keySequence.first()
                val last = keySequence.drop(1).first()

                val group1 = groups[first]!!
                val group2 = groups[last]!!

                if (EdgeMath.areAdjacent(first, last, shape1) && group1.size == 2 && group2.size == 2) {
                    val distanceFirst = group1[0].point.distanceTo(group1[1].point)
                    val distanceSecond = group2[0].point.distanceTo(group2[1].point)

                    // If the first edge's chord is more than 4 times the second's, the contacts
                    // sit on the first edge with the second chord as depth. Otherwise they sit on
                    // the second edge with the first chord as depth.
                    if (distanceFirst > 4 * distanceSecond) {
                        return listOf(
                            Contact(perpendicularAngle(edgeFromIntersection, group1), distanceSecond, group1[0].point),
                            Contact(perpendicularAngle(edgeFromIntersection, group1), distanceSecond, group1[1].point)
                        )
                    }

                    return listOf(
                        Contact(perpendicularAngle(edgeFromIntersection, group2), distanceFirst, group2[0].point),
                        Contact(perpendicularAngle(edgeFromIntersection, group2), distanceFirst, group2[1].point)
                    )
                }
                return centerContact(shape1, shape2)
            }

            return centerContact(shape1, shape2)
        }

        // Normal to the first crossing's edge on the given side, reversed for side 1.
        @JvmStatic
        fun perpendicularAngle(edgeFromIntersection: Int, group: List<EdgeCrossing>): Double {
            val x = CoreUtils.normalizeAngle(group[0].edge(edgeFromIntersection).angle() + PI / 2)

            if (edgeFromIntersection == 0) return x

            return CoreUtils.shiftAngle(x)
        }

        // The anchor corner is projected onto the segment between the crossings. The contact is at
        // the anchor with that distance as depth, and its angle is reversed when clockwise is
        // true.
        @JvmStatic
        fun cornerIntersection(
            intersection1: EdgeCrossing,
            intersection2: EdgeCrossing,
            anchor: Point2,
            clockwise: Boolean
        ): List<Contact> {
            val center = Line(intersection1.point, intersection2.point, 0).perpendicularFoot(anchor)

            val line: Segment = Line(center, anchor, 0)

            val angle = line.angle()
            val x = if (clockwise) CoreUtils.shiftAngle(angle) else angle
            val y = line.length()

            return listOf(Contact(x, y, anchor))
        }

        // Snapshots link lengths, anchors and motor vectors for the given bodies. Inactive
        // constraints, and links touching a body outside the list, are skipped. Keys are the
        // link's name or the motor's id. On a clash, motors win over links of the same body and
        // later bodies win over earlier ones.
        @JvmStatic
        fun captureForces(bodies: List<Body>): Map<String, ForceState> {
            return bodies.map { body ->
                val links: Map<String, ForceState> = body.constraints
                    .filter { !it.isInactive() }
                    .flatMap { it.forces(body).asList() }
                    .filter { link -> link.bodies.all { bodies.contains(it) } }
                    .associateBy({ it.name }, { link ->
                        val spring = link.spring
                        LinkState(
                            spring.length,
                            if (spring is AnchoredSpring) {
                                val anchor = spring.anchor
                                AnchorState(anchor.x, anchor.y)
                            } else {
                                null
                            }
                        )
                    })

                val motors: List<Pair<String, ForceState>> = body.actuators.map { motor ->
                    val id = motor.id
                    val force = if (motor.isDerived()) {
                        motor.source.resolve()
                        MotorForce(motor, motor.id, false)
                    } else {
                        motor.force
                    }
                    id to MotorState(force.vector())
                }
                links + motors
            }.fold(emptyMap()) { acc, map -> acc + map }
        }

        @JvmStatic
        fun toggleButton(screen: LevelSession, enabled: Boolean, onClick: () -> Unit): Button {
            return Layout.textButton(
                screen, Strings.get(2131755141), Layout.alignedX(0.05, AlignStart), Layout.alignedY(0.95, AlignEnd),
                Layout.textSize(0.025), false, false, ToggleAction(screen, enabled, onClick, 2)
            )
        }

        @JvmStatic
        fun asActiveElement(element: Element): ActiveElement? = element as? ActiveElement
    }
}
