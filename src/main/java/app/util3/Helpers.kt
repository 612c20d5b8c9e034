/*
 * Computes collision contacts between shapes, and builds and drives the shake-sensor, video-prompt
 * and in-app review UI, all as static members of one companion object. Geometry enters at
 * intersect, which first dispatches on the two shape types and drops pairs whose bounding boxes
 * are apart. It then collects edge–edge or edge–circle crossings and picks a case from how many
 * there are and which edges they lie on. Each case returns a list of Contact values (angle, depth,
 * point), and centerContact is the fallback when no case fits. The review path shares one field:
 * preloadReviewInfo fills cachedReviewInfo through TaskCallback, and showReviewDialog reuses the
 * entry while it is fresh.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util3

import com.solderio.R
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log

import android.net.Uri

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

import com.solderio.global.GameUtils
import com.solderio.global.LevelProgress
import app.hint.CanvasDrawable
import app.imagecache.DiskImageCache
import app.imagecache.LevelList
import app.imagecache.LevelMeta
import app.util.SupportUtils
import app.hint.AnimSpec
import app.hint.ButtonFactory
import app.hint.MenuUtils
import app.hint.TextEffects
import app.serial.support.JsonDecoderBase
import app.game.MainGameActivityHelper as GameHost
import com.solderio.global.LevelSession as Screen
import com.solderio.global.GraphicsUtils
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory


import app.game.AppInstallUtils
import app.game.DispatchAction as CloseAction
import app.game.EmptyAction
import app.util2.ErrorLogger
import game.GameFlags
import game.HideLabelsAction
import app.game.Analytics
import app.game.MainGameActivityHelper
import app.game.ReviewFlowCallback
import app.game.ReviewRequestFailureListener
import app.game.ReviewRequestListener
import game.ScreenAction
import game.ScreenCallback
import app.game.SensorTuningAction as SensorIntroAction
import app.game.SensorController
import app.game.SensorTracker
import app.game.SensorTuningAction
import com.solderio.global.ObjWithTime as TimedEntry
import game.ToggleAction

import geom.Circle
import geom.CompositeShape as CompoundShape
import physics.DeformInfo as Contact
import geom.LinePair as EdgeCrossing
import app.serial.support.CloseUtils
import geometry.EdgeHits
import geom.Segment as Line
import geom.Point2 as Point
import geom.Polygon
import geom.Rectangle
import geom.RigidPolygon as RegularPolygon
import geom.Line as Segment
import geom.Shape
import geom.Vector
import geom.Vectors


import app.util2.CoreUtils


import polygons.EdgeMath

import world.PhysParam as Features

import app.hint.OvalButton as Button
import app.hint.ButtonWidget as Label
import app.hint.BatchAction as ListAction
import app.hint.SizeHolder as TextSize
import app.hint.ShakeVideoAction as VideoAction

import kotlin.math.PI

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.NullableSerializer

abstract class Helpers {

    companion object {

        /**
         * Written by TaskCallback.onComplete with the time the review request succeeded.
         * showReviewDialog launches from it only while it is younger than the online
         * "reviewInfoMaxLifeTime" value, or 60000 ms when that is missing, and casts the stored
         * object to ReviewInfo.
         */
        @JvmField
        var cachedReviewInfo: TimedEntry? = null

        /** While set, the board offers no tap-anywhere hint target (GestureHandler2.getTargets). Nothing sets it in this tree. */
        @JvmField
        var helperDisabled: Boolean = false

        /**
         * A serializer whose descriptor is already nullable is returned as it is, cast to the
         * nullable type, so it is never wrapped a second time. Any other serializer gets a
         * NullableSerializer wrapper.
         */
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
            // Wraps the list in a ListAction built with 0 and hands it to the active game's
            // runDelayed, so the list is handled after delay ms rather than at once.
            Globals.runDelayed(delay, ListAction(list, 0))
        }

        /**
         * Returns zero, one or two points where the segment meets the circle, clipped to the
         * segment's extent. Example: segment (−2,0)–(2,0) and a unit circle at the origin give
         * slope 0 and intercept 0, so qa = 1, qb = 0 and the discriminant is 4. The roots are x =
         * ±1, both inside [−2, 2], which yields (−1,0) and (1,0).
         */
        @JvmStatic
        fun segmentCircleIntersections(segment: Segment, circle: Circle): List<Point> {
            // A slope above 1e6 in size counts as vertical, so the x-quadratic is never built from
            // a huge or infinite slope.
            val vertical = Math.abs(segment.slope()) > 1.0E6
            val radius = circle.radius
            val y0 = segment.y0
            val x0 = segment.x0
            if (!vertical) {
                val slope = segment.slope()
                // The line is written as y = k·x + b, and b comes from the segment's first
                // endpoint.
                val intercept = y0 - slope * x0
                // take the circle's y as the origin
                val shiftedIntercept = intercept - circle.y
                val cx = circle.x

                // Solving for x gives the following quadratic equation
                // (k^2 + 1)x^2 + 2*(k*b - a)x + (a^2 + b^2 - r^2) = 0
                val qa = slope * slope + 1
                val two = 2.0
                // In the quadratic, a is the circle's x and b is the intercept shifted by the
                // circle's y. The constant term is a² + b² − r².
                val qb = two * slope * shiftedIntercept - two * cx
                val discriminant = qb * qb - 4 * qa * (cx * cx + (shiftedIntercept * shiftedIntercept - radius * radius))
                // A negative discriminant means the infinite line misses the circle; roots stays
                // null and the method falls through to the empty list. A zero discriminant gives
                // two equal roots, and that point can be added twice.
                val roots = if (discriminant >= 0.0) {
                    val root = StrictMath.sqrt(discriminant)
                    doubleArrayOf((-qb - root) / two / qa, (-qb + root) / two / qa)
                } else {
                    null
                }
                if (roots != null) {
                    return buildList(2) {
                        for (x in roots) {
                            // On a non-vertical line, x alone fixes the point, so only the x-range
                            // of the segment is checked. The y value uses the unshifted intercept
                            // so the point comes back in world coordinates.
                            val x2 = segment.x1
                            val minX = if (x0 > x2) x2 else x0
                            val maxX = if (x0 < x2) x2 else x0
                            if (x <= maxX && minX <= x) {
                                add(Point(x, slope * x + intercept))
                            }
                        }
                    }
                }
            } else {
                // vertical line
                val cx = circle.x
                // The vertical case uses the first endpoint's x for the whole segment. It needs
                // that x within one radius of the centre, and deltaY follows from Pythagoras. At
                // exactly ±r, deltaY is 0 and both candidates are the same point.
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
                                add(Point(x0, y))
                            }
                        }
                    }
                }
            }
            // Reached when the discriminant is negative, or when a vertical segment's x lies
            // outside the circle's horizontal span.
            return emptyList()
        }

        /**
         * Returns null when the pair cannot touch, an empty list when two polygons' boxes overlap
         * without any edges crossing (for example one shape inside the other), or the contacts
         * otherwise. Compound shapes are split and recursed on. Any other non-circle pair with no
         * compound side throws UnsupportedOperationException.
         */
        @JvmStatic
        fun intersect(shape1: Shape, shape2: Shape): List<Contact>? {
            if (shape1 is Polygon && shape2 is Polygon) {
                if (!boundsDisjoint(shape1, shape2)) {
                    val edges1 = shape1.edges()
                    val edges2 = shape2.edges()

                    val intersections = ArrayList<EdgeCrossing>(5)
                    // Every edge of the first polygon is tested against every edge of the second,
                    // so the cost is the product of their edge counts. Each EdgeCrossing keeps
                    // both edges, the point and both shapes, with side 0 meaning shape1 and side 1
                    // meaning shape2.
                    for (i in edges1.indices) {
                        val edge1 = edges1[i]
                        for (j in edges2.indices) {
                            val edge2 = edges2[j]
                            val intersection = edge1.intersection(edge2)
                            if (intersection != null) {
                                intersections.add(EdgeCrossing(edge1, edge2, intersection, shape1, shape2))
                            }
                        }
                    }
                    // Boxes that overlap with no crossing edges give an empty list, not null, so
                    // callers can tell this case apart from separated shapes.
                    if (intersections.isEmpty()) {
                        return emptyList()
                    }
                    // A single crossing skips this whole block; control leaves the polygon branch
                    // and the method returns null.
                    if (intersections.size != 1) {
                        // Four crossings between a quadrilateral and a triangle are grouped by the
                        // quadrilateral's edges. The index argument tells groupedIntersections
                        // which side of each crossing holds that quadrilateral: 0 here, 1 in the
                        // mirrored case below.
                        if (intersections.size == 4 && shape1.vertexCount() == 4 && shape2.vertexCount() == 3) {
                            return groupedIntersections(intersections, 0, shape1, shape2)
                        }
                        if (intersections.size == 4 && shape2.vertexCount() == 4 && shape1.vertexCount() == 3) {
                            return groupedIntersections(intersections, 1, shape2, shape1)
                        }
                        // With two crossings the cases are tried in a fixed order: a shared edge,
                        // then a corner across an edge, then corner against corner, then two
                        // rectangles on a diagonal. The first case that matches returns.
                        if (intersections.size == 2) {
                            val intersection1 = intersections[0]
                            val intersection2 = intersections[1]
                            // Both crossings lie on the same edge of shape1, so shape2 reaches
                            // across that edge. For a RegularPolygon, the edge between its two
                            // crossed edges counts only if both of its endpoints lie inside
                            // shape1.
                            if (intersection1.edgeIndex(0) == intersection2.edgeIndex(0)) {
                                if (shape2 is RegularPolygon) {
                                    val between = EdgeMath.edgeBetween(
                                        intersection1.edgeIndex(1), intersection2.edgeIndex(1), intersection1.edgeCount(1)
                                    )
                                    if (between != null) {
                                        val other: Line = edges2[between.toInt()]
                                        if (shape1.contains(other.start()) && shape1.contains(other.end())) {
                                            return sharedEdgeIntersection(edges1, intersection1, intersection2, 1)
                                        }
                                    }
                                }
                                // A Rectangle shape2 whose two crossed edges pass the opposite
                                // test is handled with the same shared-edge contacts.
                                if (shape2 is Rectangle && intersection1.opposite(intersection2, 1)) {
                                    return sharedEdgeIntersection(edges1, intersection1, intersection2, 1)
                                }
                            }
                            // Mirror of the previous case with the roles swapped: both crossings
                            // are on one edge of shape2, and shape1 is the one tested.
                            if (intersection1.edgeIndex(1) == intersection2.edgeIndex(1)) {
                                if (shape1 is RegularPolygon) {
                                    val between = EdgeMath.edgeBetween(
                                        intersection1.edgeIndex(0), intersection2.edgeIndex(0), intersection1.edgeCount(0)
                                    )
                                    if (between != null) {
                                        val other: Line = edges1[between.toInt()]
                                        if (shape2.contains(other.start()) && shape2.contains(other.end())) {
                                            return sharedEdgeIntersection(edges2, intersection1, intersection2, 0)
                                        }
                                    }
                                }
                                if (shape1 is Rectangle && intersection1.opposite(intersection2, 0)) {
                                    return sharedEdgeIntersection(edges2, intersection1, intersection2, 0)
                                }
                            }
                            // Same edge on shape1 and adjacent edges on shape2 means one corner of
                            // shape2 crosses that edge. The corner is the start of shape2's edge
                            // at the shared-vertex index, and the contact angle is reversed.
                            if (intersection1.edgeIndex(0) == intersection2.edgeIndex(0) && intersection1.adjacent(intersection2, 1)) {
                                return cornerIntersection(
                                    intersection1, intersection2, edges2[intersection1.sharedVertex(intersection2, 1)].start(), true
                                )
                            }
                            // Mirror case: a corner of shape1 crosses one edge of shape2, and the
                            // angle is not reversed.
                            if (intersection1.edgeIndex(1) == intersection2.edgeIndex(1) && intersection1.adjacent(intersection2, 0)) {
                                return cornerIntersection(
                                    intersection1, intersection2, edges1[intersection1.sharedVertex(intersection2, 0)].start(), false
                                )
                            }
                            // Adjacent edges on both sides means two corners overlap. baseA is
                            // shape1's corner, baseB is shape2's corner, and the line joins baseB
                            // to baseA.
                            if (intersection1.adjacent(intersection2, 0) && intersection1.adjacent(intersection2, 1)) {
                                val baseA = edges1[intersection1.sharedVertex(intersection2, 0)].start()
                                val baseB = edges2[intersection1.sharedVertex(intersection2, 1)].start()
                                val line: Line = Segment(baseB, baseA, 0)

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
                                // sumDirect pairs each crossing with its own shape's corner:
                                // |A−baseA| + |B−baseB|. sumCross pairs each crossing with the
                                // other shape's corner.
                                val sumCross = distanceAToB + distanceBToA
                                val sumDirect = distanceAToA + distanceBToB

                                // flipped depends on whether shape1's shared vertex index is 0. It
                                // picks which way the ratio is formed and later whether the angle
                                // is reversed.
                                val flipped = intersection1.sharedVertex(intersection2, 0) != 0
                                val ratio = if (flipped) {
                                    sumDirect / sumCross
                                } else {
                                    sumCross / sumDirect
                                }
                                // A ratio within [1/3, 3] gives one contact at the midpoint of the
                                // corner-to-corner line, with depth equal to its length. The tilt
                                // is atan((r − 1/r)/2): r = 1 gives 0, r = 3 gives atan(4/3) ≈
                                // 0.93 rad, and r = 1/3 gives ≈ −0.93 rad.
                                if (1.0 / 3.0 <= ratio && ratio <= 3.0) {
                                    val tilt = StrictMath.atan((ratio - 1.0 / ratio) / 2)
                                    val angle = line.angle() + tilt
                                    // Anything above π is lowered by 2π (angle − π − π).
                                    val wrapped = if (angle > PI) angle - PI + -PI else angle
                                    val midpoint = line.midpoint()
                                    val length = line.length()
                                    return listOf(Contact(wrapped, length, midpoint))
                                }

                                // Outside that ratio range there are two contacts. When sumDirect
                                // is the larger sum, the normal is A's direction from baseA turned
                                // by −π/2; otherwise it is B's direction from baseA turned by
                                // +π/2. The result is normalized.
                                val shortAngle = Angles.normalize(
                                    if (sumDirect == (if (sumDirect < sumCross) sumCross else sumDirect))
                                        StrictMath.atan2(dyAToA, dxAToA) - PI / 2
                                    else
                                        StrictMath.atan2(dyBToA, dxBToA) + PI / 2
                                )
                                val angle = if (!flipped) Angles.reverse(shortAngle) else shortAngle

                                // Each depth is the smaller of that crossing's distances to the
                                // two corners. The B contact is listed first.
                                val depthB = if (distanceBToA > distanceBToB) distanceBToB else distanceBToA
                                val contactB = Contact(angle, depthB, pointB)
                                val depthA = if (distanceAToB > distanceAToA) distanceAToA else distanceAToB
                                return listOf(contactB, Contact(angle, depthA, pointA))
                            }

                            val firstIsRectangle = shape1 is Rectangle
                            // Two rectangles where shape1's crossed edges pass the opposite test
                            // and shape2's are adjacent: shape2's corner is projected onto a side
                            // of shape1.
                            if (firstIsRectangle && shape2 is Rectangle &&
                                intersection1.opposite(intersection2, 0) && intersection1.adjacent(intersection2, 1)
                            ) {
                                return diagonalIntersection(edges2, edges1, intersection1, intersection2, shape2, 1)
                            }
                            // The mirror pairing, with shape1's corner projected onto a side of
                            // shape2.
                            if (firstIsRectangle && shape2 is Rectangle &&
                                intersection1.opposite(intersection2, 1) && intersection1.adjacent(intersection2, 0)
                            ) {
                                return diagonalIntersection(edges1, edges2, intersection1, intersection2, shape1 as Rectangle, 0)
                            }
                            // Any other pair of crossings gets the centre-to-centre fallback.
                            return centerContact(shape1, shape2)
                        }
                        // Three crossings, more than four, or four outside the
                        // quadrilateral–triangle pairing all get the fallback contact.
                        return centerContact(shape1, shape2)
                    }
                }
            } else if (shape1 is Circle && shape2 is Polygon) {
                // A circle given first is solved with the polygon first, and each angle is
                // reversed so it reads from shape1 as in the other branches. A null result falls
                // through to null.
                val contacts = intersectPolygonCircle(shape2, shape1)
                if (contacts != null) {
                    return contacts.map { Contact(Angles.reverse(it.angle), it.depth, it.point) }
                }
            } else {
                if (shape2 is Circle && shape1 is Polygon) {
                    return intersectPolygonCircle(shape1, shape2)
                }
                if (shape1 !is Circle || shape2 !is Circle) {
                    // The first shape is split before the second, so a compound-against-compound
                    // pair recurses part against part. A null part result adds nothing, and the
                    // returned list is never null.
                    if (shape1 is CompoundShape) {
                        val intersections = ArrayList<Contact>()
                        for (shapeA in shape1.shapes) {
                            intersections.addAll(intersect(shapeA, shape2) ?: emptyList())
                        }
                        return intersections
                    }
                    if (shape2 !is CompoundShape) {
                        throw UnsupportedOperationException()
                    }
                    val intersections = ArrayList<Contact>()
                    for (shapeB in shape2.shapes) {
                        intersections.addAll(intersect(shape1, shapeB) ?: emptyList())
                    }
                    return intersections
                }
                // Two circles overlap by rA + rB − centre distance, and only positive overlap
                // yields a contact. Example: radii 2 and 3 with centres 4 apart give depth 1, and
                // the point lies 1/2 + 2 = 2.5 from A's centre along A→B. Circles that only touch
                // give null.
                val centerA = Extensions.center(shape1)
                val centerB = Extensions.center(shape2)
                val line: Line = Segment(centerA, centerB, 0)
                val radiusA = shape1.radius
                val overlappingDistance = shape2.radius + radiusA - line.length()
                if (overlappingDistance > 0.0) {
                    val angle = line.angle()
                    val offset = Vec.fromPolar(overlappingDistance / 2.0 + radiusA, angle)
                    val x = offset.dx() + Extensions.center(shape1).x
                    val y = offset.dy() + Extensions.center(shape1).y
                    return listOf(Contact(angle, overlappingDistance, Point(x, y)))
                }
            }
            return null
        }

        /**
         * Returns null when the boxes are apart or no edge meets the circle, which includes a
         * circle wholly inside the polygon. Each edge that meets the circle adds an EdgeHits with
         * its index and its one or two points.
         */
        @JvmStatic
        fun intersectPolygonCircle(rect: Polygon, circle: Circle): List<Contact>? {
            if (!boundsDisjoint(rect, circle)) {
                val edges = rect.edges()

                val intersections = ArrayList<EdgeHits>()
                for (edge in edges) {
                    val points = segmentCircleIntersections(edge, circle)
                    val hits = if (points.isNotEmpty()) {
                        EdgeHits(edge.index, points)
                    } else {
                        null
                    }
                    if (hits != null) intersections.add(hits)
                }

                if (!intersections.isEmpty()) {
                    // With one edge hit: a single point is a graze, with depth 0 and the angle
                    // from the point toward the circle's centre. Two points form a chord, and the
                    // depth is its sagitta. Example: r = 5 and chord 8 give half-chord 4 and root
                    // 3, so depth 2.
                    if (intersections.size == 1) {
                        val points = intersections[0].points
                        if (points.size == 1) {
                            val point = points[0]
                            val center = Extensions.center(circle)
                            val angle = StrictMath.atan2(center.y - point.y, center.x - point.x)
                            return listOf(Contact(angle, 0.0, points[0]))
                        }
                        if (points.size == 2) {
                            val first = points[0]
                            val second = points[1]
                            val two = 2.0
                            val dx = (second.x + first.x) / two
                            val dy = (second.y + first.y) / two
                            val middle = Point(dx, dy)
                            val start = points[0]
                            val end = points[1]
                            val chordX = end.x - start.x
                            val chordY = end.y - start.y
                            val halfChord = StrictMath.sqrt(chordY * chordY + chordX * chordX) / two
                            val center = Extensions.center(circle)
                            val angle = StrictMath.atan2(center.y - dy, center.x - dx)
                            val radius = circle.radius
                            val root = StrictMath.sqrt(radius * radius - halfChord * halfChord)
                            // If rounding makes the half-chord exceed the radius, the root is NaN;
                            // it is treated as 0 and the depth becomes the full radius, the same
                            // rule sagitta follows.
                            val finiteRoot = root.takeIf { !it.isInfinite() && !it.isNaN() }
                            return listOf(Contact(angle, radius - (finiteRoot ?: 0.0), middle))
                        }
                        return centerContact(rect, circle)
                    }

                    if (intersections.size == 2) {
                        val indices = intersections.map { it.index }
                        // Adjacent edges with one point each means the circle covers one corner of
                        // the polygon. startIndex is the larger index and endIndex the smaller.
                        if (EdgeMath.areAdjacent(indices[0], indices[1], rect) &&
                            intersections.all { it.points.size == 1 }
                        ) {
                            require(intersections.all { it.points.size == 1 })

                            val firstIndex = indices[0]
                            val secondIndex = indices[1]
                            val startIndex = if (firstIndex < secondIndex) secondIndex else firstIndex
                            val endIndex = if (firstIndex > secondIndex) secondIndex else firstIndex

                            // The last and the first edge meet at the first vertex
                            val basePoint = edges[if (startIndex == rect.vertexCount() - 1 && endIndex == 0) 0 else startIndex].start()
                            val edgeA = intersections[0].points.first()
                            val edgeB = intersections[1].points.first()
                            val distanceA = basePoint.distanceTo(edgeA)
                            val distanceB = basePoint.distanceTo(edgeB)
                            val edgeABDistance = edgeA.distanceTo(edgeB)
                            // Legs times legs over hypotenuse gives the corner's distance to line
                            // AB when the corner is a right angle. Example: legs 3 and 4 with |AB|
                            // = 5 give 2.4.
                            val distance = distanceA * distanceB / edgeABDistance
                            val center = Extensions.center(circle)
                            val limit = 4.0

                            // If one leg is more than four times the other, the circle's centre is
                            // projected onto the edge holding the longer leg. That foot is kept
                            // only when it is closer to the hit point than the corner is;
                            // otherwise the midpoint of the two hit points is used.
                            var intersection: Point? = if (distanceA / distanceB > limit) {
                                edges[intersections[0].index].project(center).takeIf {
                                    it.distanceTo(edgeA) < basePoint.distanceTo(edgeA)
                                }
                            } else if (!(distanceB / distanceA > limit)) {
                                null
                            } else {
                                edges[intersections[1].index].project(center).takeIf {
                                    it.distanceTo(edgeB) < basePoint.distanceTo(edgeB)
                                }
                            }
                            if (intersection == null) {
                                val two = 2.0
                                val dy = (edgeB.y + edgeA.y) / two
                                intersection = Point((edgeB.x + edgeA.x) / two, dy)
                            }
                            val angle = intersection.angleTo(center)
                            // Depth is the sagitta of chord AB plus the corner distance. For the
                            // 3-4-5 case with r = 5 this gives about 0.67 + 2.4 ≈ 3.07.
                            val depth = sagitta(circle, edgeABDistance) + distance
                            return listOf(Contact(angle, depth, intersection))
                        }

                        // A rectangle crossed once on each of two opposite sides. The contact sits
                        // at the midpoint of the two hits, and its angle points from there toward
                        // the circle's centre.
                        val isRectangle = rect is Rectangle
                        if (isRectangle && EdgeMath.areOpposite(indices[0], indices[1], rect) &&
                            intersections.all { it.points.size == 1 }
                        ) {
                            val edgeA = intersections[0].points.first()
                            val edgeB = intersections[1].points.first()
                            val two = 2.0
                            val centerY = (edgeB.y + edgeA.y) / two
                            val center = Point((edgeB.x + edgeA.x) / two, centerY)
                            val circleCenter = Extensions.center(circle)
                            val diffCircleToCenter: Line = Ray(center, circleCenter)
                            // (index + 1) % 4 picks the side after each hit edge, which is one of
                            // the two uncrossed sides. The 4 relies on the shape being a
                            // Rectangle.
                            var edge: Line = edges[(intersections[0].index + 1) % 4]
                            val otherEdge: Line = edges[(intersections[1].index + 1) % 4]
                            val firstCrossing = diffCircleToCenter.intersection(edge)
                            val crossing = firstCrossing ?: diffCircleToCenter.intersection(otherEdge)
                            val depth: Double
                            if (crossing != null) {
                                if (firstCrossing == null) {
                                    edge = otherEdge
                                }
                                // Each end of the crossed side takes its distance to the nearer
                                // hit point. nearest is the larger of those two values, and it is
                                // scaled by side length over |AB|. Example: side 10, nearest 2 and
                                // |AB| 4 give scaled 5, and y is the smaller of that and the
                                // distance to the crossing.
                                var endDistance = edge.end().distanceTo(edgeB)
                                val endDistanceA = edge.end().distanceTo(edgeA)
                                if (endDistance > endDistanceA) {
                                    endDistance = endDistanceA
                                }
                                var startDistance = edge.start().distanceTo(edgeB)
                                val startDistanceA = edge.start().distanceTo(edgeA)
                                if (startDistance > startDistanceA) {
                                    startDistance = startDistanceA
                                }
                                val nearest = if (endDistance < startDistance) startDistance else endDistance
                                val scaled = edge.length() * nearest / edgeA.distanceTo(edgeB)
                                val toCrossing = center.distanceTo(crossing)
                                val y = if (!(toCrossing < scaled)) toCrossing else scaled
                                depth = sagitta(circle, edgeA.distanceTo(edgeB)) + y
                            } else {
                                // When the ray to the circle's centre meets neither side, depth is
                                // the distance from the midpoint to the first hit edge's start if
                                // that start lies inside the circle, otherwise to its end.
                                val firstEdge: Line = edges[intersections[0].index]
                                val inside = firstEdge.start().takeIf { circle.contains(it) }
                                depth = center.distanceTo(inside ?: firstEdge.end())
                            }
                            val angle = diffCircleToCenter.angle()
                            return listOf(Contact(angle, depth, center))
                        }

                        // Opposite sides each cut by a chord: each chord's midpoint is measured to
                        // the circle's centre, and the shorter vector gives the contact's angle,
                        // depth and point. On a tie the second chord is used, and any other point
                        // count falls back.
                        if (isRectangle && EdgeMath.areOpposite(indices[0], indices[1], rect)) {
                            if (!intersections.all { it.points.size == 2 }) {
                                return centerContact(rect, circle)
                            }
                            val firstHits = intersections[0]
                            val edgeA = firstHits.points[0]
                            val edgeB = firstHits.points[1]
                            val two = 2.0
                            val basePointY = (edgeB.y + edgeA.y) / two
                            val basePoint = Point((edgeB.x + edgeA.x) / two, basePointY)
                            val secondHits = intersections[1]
                            val edgeC = secondHits.points[0]
                            val edgeD = secondHits.points[1]
                            val basePoint2X = (edgeD.x + edgeC.x) / two
                            val basePoint2Y = (edgeD.y + edgeC.y) / two
                            val basePoint2 = Point(basePoint2X, basePoint2Y)
                            val distance1 = basePoint.vectorTo(Extensions.center(circle))
                            val distance2 = basePoint2.vectorTo(Extensions.center(circle))
                            if (distance2.value > distance1.value) {
                                return listOf(Contact(distance1.angle(), distance1.value, basePoint))
                            }
                            return listOf(Contact(distance2.angle(), distance2.value, basePoint2))
                        }
                        // Two hit edges that are neither handled adjacent nor handled opposite get
                        // the fallback.
                        return centerContact(rect, circle)
                    }
                    // Three or more hit edges also get the centre-to-centre fallback.
                    return centerContact(rect, circle)
                }
            }
            return null
        }

        /**
         * Compares axis-aligned bounds only. The comparisons are strict, so boxes that merely
         * touch count as not disjoint and go on to the detailed tests.
         */
        @JvmStatic
        fun boundsDisjoint(shape1: Shape, shape2: Shape): Boolean {
            // Cannot intersect
            return shape1.maxX() < shape2.minX() || shape2.maxX() < shape1.minX() ||
                shape1.maxY() < shape2.minY() || shape2.maxY() < shape1.minY()
        }

        /**
         * True when any key point of one shape lies inside the other. Polygons use their vertices
         * and circles only their centre, so two crossing shapes with no vertex or centre inside
         * the other report false.
         */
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
        fun isFreezeDisabled(): Boolean = !Features.isFreezeEnabled.isOn()

        @JvmStatic
        fun openStorePage(game: MainGameActivityHelper) {
            val installerPackageName = AppInstallUtils.getInstaller(game)
            val activity = game.activity
            val marketIntentHttp = Intent(
                Intent.ACTION_VIEW,
                ("https://play.google.com/store/apps/details?id=" + activity.packageName).toUri()
            ).addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
            val marketIntent = when (installerPackageName) {
                "com.android.vending" -> marketIntentHttp
                "ru.vk.store" -> Intent(
                    Intent.ACTION_VIEW,
                    ("https://www.rustore.ru/catalog/app/" + activity.packageName).toUri()
                ).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                else -> Intent(
                    Intent.ACTION_VIEW,
                    ("market://details?id=" + activity.packageName).toUri()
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

        /**
         * Logs the dialog opening with the current level and the likes count. A fresh cached
         * ReviewInfo is launched at once. Otherwise skipRequest goes straight to onFallback
         * without any request, and a new review flow is requested with ReviewRequestListener
         * handling its completion.
         */
        @JvmStatic
        fun showReviewDialog(
            game: MainGameActivityHelper,
            skipRequest: Boolean,
            onReviewed: () -> Any?,
            onFallback: () -> Any?
        ) {
            MainGameActivityHelper.eventLogger.logEventWithArgs(
                "rate_dialog_open1",
                "p1" to game.levelState.currentLevel().toString(),
                "p0" to game.appData().likesNum.toString()
            )

            // Taken before any request so the later events can report time elapsed since the
            // dialog was opened.
            val currentTime = System.currentTimeMillis()
            val manager = ReviewManagerFactory.create(game.activity)

            val cached = cachedReviewInfo
            if (cached != null) {
                val maxLifeTime = game.appData().onlineConfigInt("reviewInfoMaxLifeTime")
                // The freshness window is the online config value in ms, or 60000 when that key is
                // missing.
                val fresh = if (TimeUtils.isWithin(maxLifeTime ?: 60000, cached.time)) cached else null
                if (fresh != null) {
                    MainGameActivityHelper.eventLogger.logEventWithArgs(
                        "rate_dialog_open_cached",
                        "p1" to (System.currentTimeMillis() - fresh.time).toString()
                    )
                    // The cached object is cast to ReviewInfo; TaskCallback stores a task result
                    // of that type.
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

        /**
         * Launches the flow, logs the delay since requestTime, then attaches a failure listener
         * and a success listener, both given the launch time. Anything thrown while launching is
         * logged, plays the tap sound with true, may be reported, and ends in onFallback.
         */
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

                val pushTime = System.currentTimeMillis()
                flow.addOnFailureListener(ReviewRequestFailureListener(pushTime, onFallback, game))
                val onSuccess = ReviewFlowCallback(game, pushTime, onFallback, onReviewed)
                // TaskCallback.onSuccess casts its target to a one-argument function and calls it
                // with the flow's result.
                flow.addOnSuccessListener(TaskCallback(onSuccess, 6))
            } catch (e: Exception) {
                val message = e.message
                Log.e("SOLDERIO", message, e)
                MainGameActivityHelper.sharedHelper?.playTapSound(true)
                val analytics = MainGameActivityHelper.eventLogger
                // Reports at most once per 10 s, because the shared lastErrorTime is updated on
                // each report. With no analytics object nothing is reported, but onFallback still
                // runs.
                if (analytics != null && TimeUtils.hasElapsed(analytics.lastErrorTime, 10000L)) {
                    analytics.lastErrorTime = System.currentTimeMillis()
                    ErrorLogger.report(message, e, analytics, "phys_error")
                }
                onFallback.invoke()
            }
        }

        /**
         * The close button is built first and included in both layouts; adviceSuffix is "_forced"
         * when forced, otherwise empty. In video mode the list holds the title button, the close
         * button and, unless disabled, a skip button. Otherwise it holds the prompt button, the
         * close button and a toggle built with false.
         */
        @JvmStatic
        fun shakeVideoWidgets(
            game: MainGameActivityHelper,
            forced: Boolean,
            onClose: () -> Unit
        ): List<Any> {
            val screen = game.screen
            val adviceSuffix = if (forced) "_forced" else ""

            val closeButton = CloseButtons.create(
                screen, Layout.ratioY(0.92), Layout.textSize(0.03), null, false, null,
                CloseAction(game, adviceSuffix, onClose), 20
            )
            if (GameFlags.videoMode) {
                var title = Strings.get(R.string.shake_video_title)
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
                    screen, R.string.skip_video, Layout.alignedX(0.05, AlignStart), Layout.alignedY(0.95, AlignEnd),
                    Layout.textSize(0.023), true, true, VideoAction(game, adviceSuffix, screen, 1)
                )
                // The skip button stays unless the online flag is exactly false, so a missing flag
                // still shows it.
                val skipButton =
                    if (game.appData().onlineConfigFlag("showSkipShakeVideoButton") != false) button else null
                if (skipButton != null) {
                    return widgets + skipButton
                }
                return widgets
            }

            val promptButton = Screen.createPromptButton(0.78f, 6, ScreenAction(game, screen, 3), game.screen)
            val widgets: List<Any> = listOf(promptButton, closeButton)
            return widgets + toggleButton(game.screen, false, ScreenCallback(game, screen, 8))
        }

        /**
         * The shaker flag is stored before updateSensorListener runs with calibration on and
         * freeze off. That call still detaches the listener when the sensor is not in use. Both UI
         * setters write the same uiControls slot before the confirmation message is shown.
         */
        @JvmStatic
        fun enableShaker(host: GameHost, screen: Screen) {
            (host as MainGameActivityHelper).appData().isShakerEnabled = true
            updateSensorListener(host, true, false)
            screen.setMessageBox(null)
            screen.setBanner(null)
            showMessage(host.screen, R.string.shaker_enabled_message)
        }

        /**
         * Logs which link was chosen and the video mode, then opens the playlist or the single
         * video with ACTION_VIEW.
         */
        @JvmStatic
        fun openSensorVideo(screen: Screen, playlist: Boolean) {
            MainGameActivityHelper.eventLogger.logEventWithArgs(
                "sensor_open_video",
                "p1" to playlist.toString(),
                "p0" to GameFlags.videoMode.toString()
            )
            if (playlist) {
                screen.game.activity.startActivity(
                    Intent(Intent.ACTION_VIEW, "https://www.youtube.com/playlist?list=PLAYLIST_ID".toUri())
                )
                return
            }
            screen.game.activity.startActivity(
                Intent(Intent.ACTION_VIEW, "https://youtu.be/VIDEO_ID".toUri())
            )
        }

        @JvmStatic
        fun preloadReviewInfo(host: GameHost) {
            // Preloading runs unless the online value is the string "false", so a missing key
            // counts as enabled. Only a successful request replaces cachedReviewInfo.
            if ((host as MainGameActivityHelper).appData().onlineConfig("enable_reviewinfo_preload") != "false") {
                ReviewManagerFactory.create(host.activity).requestReviewFlow()
                    .addOnCompleteListener(TaskCallback(host, 5))
            }
        }

        /**
         * Polygons give their vertices and circles only their centre. Any other shape, compound
         * ones included, throws IllegalStateException with the shape's text.
         */
        @JvmStatic
        fun keyPoints(shape: Shape): List<Point> {
            if (shape is Polygon) return shape.vertices()
            if (shape !is Circle) throw IllegalStateException(shape.toString())

            return listOf(Extensions.center(shape))
        }

        /**
         * Sagitta r − √(r² − c²/4). Example: r = 5 and c = 6 give √16 = 4, so 1. A chord longer
         * than the diameter makes the root NaN, which counts as 0 and returns r.
         */
        @JvmStatic
        fun sagitta(circle: Circle, chord: Double): Double {
            val radius = circle.radius
            val root = StrictMath.sqrt(radius * radius - chord * chord / 4)
            val finiteRoot = root.takeIf { !it.isInfinite() && !it.isNaN() }
            return radius - (finiteRoot ?: 0.0)
        }

        /**
         * The fallback contact always has depth 1.0, with the angle of the line from shape1's
         * centre to shape2's centre and the point at its midpoint.
         */
        @JvmStatic
        fun centerContact(shape1: Shape, shape2: Shape): List<Contact> {
            val aPoint = shape1.center()
            val bPoint = shape2.center()

            val line: Line = Ray(aPoint, bPoint)

            return listOf(Contact(line.angle(), 1.0, line.midpoint()))
        }

        /**
         * The button is built every time but returned only when the sensor is in use, or when at
         * most three levels are both shake levels and solved. Example: with four such levels and
         * the sensor unused, the result is null.
         */
        @JvmStatic
        fun sensorToggleButton(screen: Screen): Button? {
            val game = screen.game
            val button = toggleButton(screen, game.appData().isSensorUsed, EmptyAction())
            val visible = if (!game.appData().isSensorUsed) {
                val solvedCount = game.levelState.getLevels().count { Extensions.isSet(it.record) && it.solved }
                solvedCount <= 3
            } else {
                true
            }
            return if (visible) button else null
        }

        @JvmStatic
        fun diagonalIntersection(
            edges: List<Segment>,
            edges2: List<Segment>,
            intersection: EdgeCrossing,
            intersection2: EdgeCrossing,
            diagElement: Rectangle,
            edgeFromIntersection: Int
        ): List<Contact> {
            // The anchor is the corner of the rectangle whose two edges were both crossed, read
            // from its edge at the shared-vertex index.
            val anchorPoint = edges[intersection.sharedVertex(intersection2, edgeFromIntersection)].start()
            val otherSide = if (edgeFromIntersection == 0) 1 else 0

            // The other rectangle's crossed edge picks a neighbour: the next edge if its end lies
            // inside diagElement, otherwise the previous one, with index 0 wrapping to 3. Both
            // assume four edges.
            val nextEdge: Line = if (diagElement.contains(edges2[intersection.edgeIndex(otherSide)].end())) {
                edges2[(intersection.edgeIndex(otherSide) + 1) % 4]
            } else {
                val previous = intersection.edgeIndex(otherSide) - 1
                edges2[if (previous < 0) 3 else previous]
            }

            // The contact sits at the midpoint between the anchor and its foot on that edge, with
            // depth equal to their distance. The angle is negated, not reversed, when the anchor
            // belongs to side 1.
            val base = nextEdge.project(anchorPoint)
            val line: Line = Ray(base, anchorPoint)
            val startAngle = line.angle()
            val angle = if (edgeFromIntersection != 0) -startAngle else startAngle
            val midpoint = line.midpoint()
            val length = line.length()

            return listOf(Contact(angle, length, midpoint))
        }

        /**
         * Builds at most three buttons in a fixed order: the toggle (only when showToggle and
         * sensorToggleButton returns one), the tuning button (only with an accelerometer and the
         * sensor in use), then the hint.
         */
        @JvmStatic
        fun sensorWidgets(screen: Screen, showToggle: Boolean): List<Button> {
            var result: List<Button> = emptyList()
            var toggle = sensorToggleButton(screen)
            if (!showToggle) {
                toggle = null
            }
            if (toggle != null) {
                result = result + toggle
            }

            val game = screen.game
            var tuningButton: Button? = null
            var accelerometer = game.accelerometer
            if (accelerometer != null) {
                if (!game.appData().isSensorUsed) {
                    accelerometer = null
                }
                if (accelerometer != null) {
                    tuningButton = Layout.button(
                        screen, R.string.sensor_tuning_button, Layout.alignedY(0.95, AlignEnd), Layout.textSize(0.025),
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

        /**
         * Builds a title label for the text, marks the screen dirty, places the label in the
         * banner slot, and schedules HideLabelsAction to remove it after 2500 ms.
         */
        @JvmStatic
        fun showMessage(screen: Screen, textId: Int) {
            val titleSize = Layout.textSize(0.06)
            var arrow: Label? = null
            val title = Labels.title(screen, textId, titleSize, null, 12)

            screen.invalidate()

            // The arrow toward the message box's anchor is in leftout/: the session has no message
            // box, and nothing in app.hint draws an arrow, so no arrow is shown.
            screen.setBanner(title)

            if (arrow != null) {
                screen.widgets = screen.widgets + arrow
            }
            screen.postDelayed(2500L, HideLabelsAction(screen, title, arrow, 9))
        }

        /**
         * With the sensor in use this returns the help button. Otherwise it needs at least two
         * solved shake levels and an accelerometer, and logs "sensor_intro0" each time the intro
         * button is built. That button's text is 1.3 times larger until isShakePresented is set.
         */
        @JvmStatic
        fun sensorHintButton(screen: Screen): Button? {
            val verticalHelpY = Layout.alignedY(0.95, AlignEnd)
            val verticalHelpSize = Layout.textSize(0.025)
            val game = screen.game

            if (game.appData().isSensorUsed) {
                return Layout.button(
                    screen, R.string.sensor_help_button, verticalHelpY, verticalHelpSize, null,
                    ScreenAction(game, screen, 2), 88
                )
            }
            val solvedCount = game.levelState.getLevels().count { Extensions.isSet(it.record) && it.solved }
            if (solvedCount >= 2) {
                val accelerometer = game.accelerometer
                if (accelerometer != null) {
                    MainGameActivityHelper.eventLogger.logEvent("sensor_intro0")
                    return Layout.button(
                        screen, R.string.sensor_intro_button, verticalHelpY,
                        if (!game.appData().isShakePresented) TextSize(verticalHelpSize.value * 1.3f) else verticalHelpSize,
                        null, SensorIntroAction(game, screen, accelerometer), 88
                    )
                }
            }
            return null
        }

        /**
         * The anchor is the other shape's edge that both crossings lie on. The hasPoint test on
         * the crossing edge's first point chooses which endpoints a and b to use. Each depth is a
         * crossing's distance to its chosen endpoint.
         */
        @JvmStatic
        fun sharedEdgeIntersection(
            edges: List<Segment>,
            intersection: EdgeCrossing,
            intersection2: EdgeCrossing,
            edgeFromIntersection: Int
        ): List<Contact> {
            val anchor: Line = edges[intersection.edgeIndex(edgeFromIntersection xor 1)]
            val side = if (anchor.hasPoint(intersection.edge(edgeFromIntersection).point(0))) 1 else 0

            val a = intersection.edge(edgeFromIntersection).point(side xor 1)
            val b = intersection2.edge(edgeFromIntersection).point(side)

            val pointA = intersection.point
            val aTrueDistance = pointA.distanceTo(a)
            val pointB = intersection2.point
            val bTrueDistance = pointB.distanceTo(b)

            // The normal is the anchor's angle plus π/2, normalized, and it is reversed unless
            // side 1 is the one poking through. The B contact is listed first.
            val baseAngle = Angles.normalize(anchor.angle() + PI / 2)
            val angleBase = if (edgeFromIntersection != 1) Angles.reverse(baseAngle) else baseAngle

            return listOf(Contact(angleBase, bTrueDistance, pointB), Contact(angleBase, aTrueDistance, pointA))
        }

        /**
         * When the sensor is unused and freeze is not allowed, the listener is only detached.
         * Otherwise a missing accelerometer is logged and reported with the same 10 s limit, and
         * an existing one may get calibration and is then registered. Both paths end by zeroing
         * the freeze value and marking the screen dirty.
         */
        @JvmStatic
        fun updateSensorListener(host: GameHost, applyCalibration: Boolean, allowFreeze: Boolean) {
            val activity = host as MainGameActivityHelper
            val sensorUsed = activity.appData().isSensorUsed

            if (!sensorUsed && !allowFreeze) {
                activity.accelerometer?.setListener(null)
            } else {
                if (activity.accelerometer == null) {
                    Log.e("SOLDERIO", "no accelr created", null)
                    MainGameActivityHelper.sharedHelper?.playTapSound(true)
                    val analytics = MainGameActivityHelper.eventLogger
                    if (analytics != null && TimeUtils.hasElapsed(analytics.lastErrorTime, 10000L)) {
                        analytics.lastErrorTime = System.currentTimeMillis()
                        ErrorLogger.report("no accelr created", null, analytics, "phys_error")
                    }
                }
                val accelerometer = activity.accelerometer
                if (accelerometer != null) {
                    // Calibration copies the stored averages to both axes. It copies the maximum
                    // acceleration only when one is stored, and sets each axis's sign to its
                    // stored value or 1.0 when none is stored.
                    if (applyCalibration) {
                        val data = activity.appData()
                        val horizontal = accelerometer.horizontal
                        horizontal.average = data.sensorHorAvg
                        val sensorVertAvg = data.sensorVertAvg
                        val vertical = accelerometer.vertical
                        vertical.average = sensorVertAvg
                        val sensorMaxAccel = data.sensorMaxAccel
                        if (sensorMaxAccel != null) {
                            accelerometer.maxAccel = sensorMaxAccel.toFloat()
                        }
                        horizontal.sign = data.sensorHorSign ?: 1.0f
                        vertical.sign = data.sensorVertSign ?: 1.0f
                    }
                    accelerometer.setListener(app.game.ElementOptionalFunction(accelerometer, 0))
                    // SensorManager reads this int as a sampling period in microseconds, so 50000
                    // asks for an event about every 50 ms.
                    accelerometer.sensorManager.registerListener(
                        accelerometer.eventListener, accelerometer.sensor, 50000
                    )
                }
            }
            Features.isFreezeEnabled.value = 0.0

            val screen = activity.screen
            Screen.markDirty(screen)
            screen.invalidate()
        }

        @JvmStatic
        fun groupedIntersections(
            intersections: ArrayList<EdgeCrossing>,
            edgeFromIntersection: Int,
            shape1: Polygon,
            shape2: Polygon
        ): List<Contact> {
            // groupBy keeps first-seen key order, so first and last are the two quadrilateral
            // edges in the order their crossings were found. Anything other than exactly two
            // groups falls back.
            val groups = intersections.groupBy { it.edge(edgeFromIntersection).index }
            if (groups.keys.size == 2) {
                val keySequence = groups.keys
                val first = keySequence.first()
                val last = keySequence.drop(1).first()

                val group1 = groups[first]!!
                val group2 = groups[last]!!

                // The two edges must be adjacent and hold two crossings each. Example: spans 10
                // and 2 give 10 > 8, so contacts sit on group1's points with depth 2. Spans 6 and
                // 2 put them on group2's points with depth 6.
                if (EdgeMath.areAdjacent(first, last, shape1) && group1.size == 2 && group2.size == 2) {
                    val distanceFirst = group1[0].point.distanceTo(group1[1].point)
                    val distanceSecond = group2[0].point.distanceTo(group2[1].point)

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

        @JvmStatic
        fun perpendicularAngle(edgeFromIntersection: Int, group: List<EdgeCrossing>): Double {
            // The normal is the group's first crossing edge turned by π/2 and normalized; it is
            // reversed when that edge belongs to side 1.
            val x = Angles.normalize(group[0].edge(edgeFromIntersection).angle() + PI / 2)

            if (edgeFromIntersection == 0) return x

            return Angles.reverse(x)
        }

        @JvmStatic
        fun cornerIntersection(
            intersection1: EdgeCrossing,
            intersection2: EdgeCrossing,
            anchor: Point,
            clockwise: Boolean
        ): List<Contact> {
            // The corner is projected onto the line through the two crossing points. The contact
            // sits at the corner, with depth equal to its distance to that line.
            val center = Segment(intersection1.point, intersection2.point, 0).project(anchor)

            val line: Line = Segment(center, anchor, 0)

            val angle = line.angle()
            // The angle runs from the foot toward the corner, reversed when clockwise is set.
            val x = if (clockwise) Angles.reverse(angle) else angle
            val y = line.length()

            return listOf(Contact(x, y, anchor))
        }

        @JvmStatic
        fun toggleButton(screen: Screen, enabled: Boolean, onClick: () -> Any?): Button {
            // Always labelled with shake_video_title, placed at 5% start-aligned and 95%
            // end-aligned. ToggleAction receives the enabled state and the click handler.
            return Layout.textButton(
                screen, Strings.get(R.string.shake_video_title), Layout.alignedX(0.05, AlignStart), Layout.alignedY(0.95, AlignEnd),
                Layout.textSize(0.025), false, false, ToggleAction(screen, enabled, onClick, 2)
            )
        }

        // The names the Java callers in app/game use for the functions above.
        @JvmStatic
        fun buildShakeLayout(screen: Screen, showToggle: Boolean): List<app.hint.AnimatedItem> = sensorWidgets(screen, showToggle)

        /**
         * Same arguments and result as scheduleListAction.
         */
        @JvmStatic
        fun scheduleAll(list: List<Any?>, delay: Long) = scheduleListAction(list, delay)

        @JvmStatic
        fun startSensor(host: GameHost, applyCalibration: Boolean, allowFreeze: Boolean) =
            updateSensorListener(host, applyCalibration, allowFreeze)

        @JvmStatic
        fun openRateLink(game: MainGameActivityHelper) = openStorePage(game)

        @JvmStatic
        fun createSkipCard(screen: Screen, enabled: Boolean, onClick: () -> Any?) = toggleButton(screen, enabled, onClick)

        @JvmStatic
        fun resetSensorGame(host: GameHost, screen: Screen) = enableShaker(host, screen)
    }
}

// Helpers' own names for the geometry classes (geom): its Line is the abstract geom.Segment and
// its Segment(start, end, index) the indexed geom.Line (see the aliased imports); a Ray is the
// segment from one point to another.
private fun Ray(start: Point, end: Point): Line = Segment(start, end, 0)

/**
 * The Line and Shape extensions below only forward to the geometry classes' own getters and
 * methods.
 */
private fun Line.start(): Point = startPoint()
private fun Line.end(): Point = endPoint()
private fun Line.point(which: Int): Point = pointAt(which)
/**
 * Null when the two segments do not cross; intersect keeps only non-null results.
 */
private fun Line.intersection(other: Line): Point? = intersect(other)
private fun Line.project(point: Point): Point = perpendicularFoot(point)
private fun Line.hasPoint(point: Point): Boolean = isWithinAngle(point)
/**
 * The edge's position in its polygon. EdgeHits and groupedIntersections key on it, and the % 4
 * steps assume it runs from 0 to 3 for rectangles.
 */
private val Segment.index: Int get() = lineIdx

private fun Shape.center(): Point = getCenter()
private fun Shape.minX(): Double = getMinX()
private fun Shape.maxX(): Double = getMaxX()
private fun Shape.minY(): Double = getMinY()
private fun Shape.maxY(): Double = getMaxY()
private val CompoundShape.shapes: List<Shape> get() = parts_
private fun Vector.angle(): Double = getAngle()
private fun Vector.dx(): Double = x
private fun Vector.dy(): Double = y

private object Extensions {
    fun center(shape: Shape): Point = shape.getCenter()

    // A level entry's record is its LevelMeta; it "is set" for a shake level (U).
    fun isSet(meta: LevelMeta): Boolean = SupportUtils.isOneScale(meta)
}

// The level list's entries: record = the entry's LevelMeta, solved = its passed flag; the current
// level's number is its cell index in the ordered list.
private val DiskImageCache.record: LevelMeta get() = source
private val DiskImageCache.solved: Boolean get() = isFresh
/**
 * Finds the entry by the active level's name and reads its maxAge.
 */
private fun LevelList.currentLevel(): Int = findLevelByName(LevelProgress.activeGame.gameStore.levelName()).maxAge

// The shake prompt's round button at y (U): ButtonFactory's action button with the defaults mask.
private fun Screen.Companion.createPromptButton(y: Float, defaults: Int, onClick: () -> Any?, session: Screen) =
    ButtonFactory.createActionButton(session, MenuUtils.createSizeWithDefault(y.toDouble()), null, null, false, null, onClick, defaults)

private object Angles {
    // Both angle helpers delegate to CoreUtils, and intersect uses them to keep contact angles in
    // one range and to flip direction between the two shapes.
    fun normalize(angle: Double): Double = CoreUtils.normalizeAngle(angle)

    // The opposite direction.
    fun reverse(angle: Double): Double = CoreUtils.shiftAngle(angle)
}

private object Vec {
    /**
     * Used only for the circle–circle contact, to step from the first centre along the centre
     * line.
     */
    fun fromPolar(length: Double, angle: Double): Vector = Vectors.polar(length, angle)
}

// Helpers' names for the hub's members (api.md): the helper is the game host, the level session
// is the screen, settings.Features is PhysParam.
private fun Features.isOn(): Boolean = isEnabled()
private fun GameHost.appData() = getAppData()
private val GameHost.screen: Screen get() = gameStore
private val GameHost.levelState get() = worldList
private val GameHost.accelerometer get() = shakeSensorReader
private val Screen.game: GameHost get() = host
/**
 * Backed by Analytics.sessionTime, so launchReview and updateSensorListener share one 10 s
 * reporting window, and writing this also changes that field.
 */
private var Analytics.lastErrorTime: Long
    get() = sessionTime
    set(value) {
        sessionTime = value
    }
/**
 * Uri.parse does not check the string, so a malformed link fails only when an activity tries to
 * open it.
 */
private fun String.toUri(): Uri = Uri.parse(this)

private object TimeUtils {
    /** True while less than [duration] ms have passed since [since]. */
    fun isWithin(duration: Int, since: Long): Boolean = GraphicsUtils.isWithinDuration(since, duration.toLong())

    // The argument order is (since, duration), the reverse of isWithin's (duration, since).
    fun hasElapsed(since: Long, duration: Long): Boolean = GraphicsUtils.isExpired(since, duration)
}

// The accelerometer is the helper's SensorController: its horizontal and vertical axes are its
// two SensorTrackers (baseline = average, sensitivity = sign), maxAccel its lastValue.
private val SensorController.horizontal: SensorTracker get() = sensorCache
private val SensorController.vertical: SensorTracker get() = filter
private val SensorController.eventListener get() = accelListener
private val SensorController.sensor get() = accelerometer
/**
 * Stored in the controller's lastValue; updateSensorListener writes it only when calibration data
 * holds a maximum.
 */
private var SensorController.maxAccel: Float
    get() = lastValue
    set(value) {
        lastValue = value
    }
private var SensorTracker.average: Float
    get() = baseline
    set(value) {
        baseline = value
    }
private var SensorTracker.sign: Float
    get() = sensitivity
    set(value) {
        sensitivity = value
    }

// A contact is the model's DeformInfo(point, depth, angle); an edge crossing is geom.LinePair.
private fun Contact(angle: Double, depth: Double, point: Point): Contact = Contact(point, depth, angle)
/**
 * The angle getter lets intersect rebuild each circle-first contact with its angle reversed while
 * keeping depth and point.
 */
private val Contact.angle: Double get() = forceAngle
private val Contact.point: Point get() = pt
/**
 * which selects the side of the crossing: 0 is the first shape passed to intersect and 1 the
 * second, matching how EdgeCrossing is built there.
 */
private fun EdgeCrossing.edge(which: Int): Segment = lineAt(which)
private fun EdgeCrossing.edgeIndex(which: Int): Int = indexAt(which)
/**
 * The vertex count of the shape on the chosen side, passed to EdgeMath.edgeBetween.
 */
private fun EdgeCrossing.edgeCount(which: Int): Int = rangeAt(which).vertexCount()
private fun EdgeCrossing.adjacent(other: EdgeCrossing, which: Int): Boolean = isWithin(other, which)
private fun EdgeCrossing.opposite(other: EdgeCrossing, which: Int): Boolean = isCovering(other, which)
private fun EdgeCrossing.sharedVertex(other: EdgeCrossing, which: Int): Int = wrappedIndex(other, which)
/**
 * Adjacency and opposition of two edge indices in a polygon, forwarded to CloseUtils and used by
 * intersectPolygonCircle and groupedIntersections.
 */
private fun EdgeMath.areAdjacent(first: Int, second: Int, polygon: Polygon): Boolean = CloseUtils.isWithin(first, second, polygon)
private fun EdgeMath.areOpposite(first: Int, second: Int, polygon: Polygon): Boolean = CloseUtils.isCovering(first, second, polygon)

// The session's UI slots (api.md): the message box and the banner are its uiControls.
private fun Screen.setMessageBox(box: CanvasDrawable?) = setUiControls(box)
/**
 * Both this and setMessageBox write the single uiControls value, so setting one replaces whatever
 * the other set.
 */
private fun Screen.setBanner(banner: CanvasDrawable?) = setUiControls(banner)
private var Screen.widgets: List<CanvasDrawable>
    get() = uiControls
    set(value) {
        uiControls = value
    }
/**
 * Only marks the session dirty; the redraw itself happens elsewhere.
 */
private fun Screen.invalidate() = Screen.markDirty(this)

private object Globals {
    // Read fresh from LevelProgress.activeGame on every access, never cached.
    val activity: GameHost get() = LevelProgress.activeGame

    fun runDelayed(delay: Long, action: () -> Any?) = LevelProgress.activeGame.runDelayed(delay, action)
}
/**
 * Used by shakeVideoWidgets with isWithin(2000, …) against the last tap time.
 */
private val GameHost.lastClickTime: Long get() = timerState.lastTapTime

private object Strings {
    /**
     * Resolves string resources through GameUtils, so it works without a Context at the call site.
     */
    fun get(id: Int): String = GameUtils.getString(id)
}

// Helpers' layout names for the HUD factories of app.hint: positions are AnimSpecs (a fraction of
// the screen, centred or aligned to a side), text sizes SizeHolders, buttons OvalButtons.
private val AlignStart: JsonDecoderBase get() = app.hint.NullSerializer.INSTANCE
private val AlignEnd: JsonDecoderBase get() = app.hint.EmptySerializer.INSTANCE

private object Layout {
    /**
     * ratioX and ratioY call the same factory; the axis comes only from which slot the caller
     * passes the value to.
     */
    fun ratioX(value: Double): AnimSpec = MenuUtils.createSizeWithDefault(value)

    fun ratioY(value: Double): AnimSpec = MenuUtils.createSizeWithDefault(value)

    /**
     * The aligned forms add an anchor, AlignStart or AlignEnd, to the same fraction.
     */
    fun alignedX(value: Double, anchor: JsonDecoderBase): AnimSpec = MenuUtils.createSizeWithUnit(value, anchor)

    fun alignedY(value: Double, anchor: JsonDecoderBase): AnimSpec = MenuUtils.createSizeWithUnit(value, anchor)

    fun textSize(value: Double): TextSize = MenuUtils.createSpacing(value)

    fun textButton(screen: Screen, text: String, x: AnimSpec, y: AnimSpec, size: TextSize, top: Boolean,
                   dismissOnClick: Boolean, onClick: (Any?) -> Any?): Button =
        MenuUtils.createNamedLabel(screen, text, x, y, size, top, dismissOnClick, onClick)

    fun resourceButton(screen: Screen, textId: Int, x: AnimSpec, y: AnimSpec, size: TextSize, top: Boolean,
                       dismissOnClick: Boolean, onClick: (Any?) -> Any?): Button =
        MenuUtils.createLabel(screen, textId, x, y, size, top, dismissOnClick, onClick)

    fun button(screen: Screen, textId: Int, y: AnimSpec, size: TextSize, x: AnimSpec?, onClick: (Any?) -> Any?,
               defaults: Int): Button = MenuUtils.createIconLabel(screen, textId, y, size, x, onClick, defaults)
}

private object CloseButtons {
    /**
     * Forwards every argument unchanged to ButtonFactory.createActionButton; shakeVideoWidgets
     * passes null for x and tint and false for frame.
     */
    fun create(screen: Screen, y: AnimSpec, size: TextSize?, x: AnimSpec?, frame: Boolean, tint: Int?,
               onClick: () -> Any?, defaults: Int) =
        ButtonFactory.createActionButton(screen, y, size, x, frame, tint, onClick, defaults)
}

private object Labels {
    /**
     * Builds the text label that showMessage places in the banner slot.
     */
    fun title(screen: Screen, textId: Int, size: TextSize, x: AnimSpec?, defaults: Int): Label =
        TextEffects.createButtonAt(screen, textId, size, x, defaults)
}

// The cached review request is an ObjWithTime (the ReviewInfo with the time it came).
private val TimedEntry.value: Any get() = obj

/**
 * The review flow's task listeners: built with the helper (kind 5) it keeps a preloaded ReviewInfo
 * with the time it came, for showReviewDialog; built with a callback (kind 6) it hands the launched
 * flow's result to it. Which listener method the task calls picks the behaviour.
 */
private class TaskCallback(private val target: Any?, kind: Int) : OnCompleteListener<ReviewInfo>, OnSuccessListener<Any?> {
    /**
     * Only a successful task replaces the cached entry, stamped with the current time. A failed
     * request leaves any earlier entry in place, and neither target nor kind is read here.
     */
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            Helpers.cachedReviewInfo = TimedEntry(task.result, System.currentTimeMillis())
        }
    }

    /**
     * Casts target to a one-argument function and calls it with the launched flow's result; kind
     * is not consulted.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        (target as (Any?) -> Any?).invoke(result)
    }
}

