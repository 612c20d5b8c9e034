@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util3

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.net.toUri
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.core.util.Preconditions
import androidx.emoji2.text.FontRequestEmojiCompatConfig

import callbacks.TaskCallback

import com.solderio.global.GameHost
import com.solderio.global.Globals
import com.solderio.global.Screen
import com.solderio.global.Strings
import com.solderio.global.TimeUtils
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.database.snapshot.BooleanNode
import com.google.firebase.database.snapshot.ChildrenNode
import com.google.firebase.database.snapshot.DoubleNode
import com.google.firebase.database.snapshot.LeafNode
import com.google.firebase.database.snapshot.LongNode
import com.google.firebase.database.snapshot.Node
import com.google.firebase.database.snapshot.StringNode

import common.Extensions

import game.ActiveElement
import app.game.AppInstallUtils
import game.CloseAction
import game.Element
import game.EmptyAction
import game.ErrorReport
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
import geometry.CompoundShape
import geometry.Contact
import geometry.EdgeCrossing
import geometry.EdgeHits
import geom.Line
import geometry.Point
import geom.Polygon
import geometry.Ray
import geom.Rectangle
import geometry.RegularPolygon
import geom.Segment
import geometry.Shape
import geometry.Vec

import loading.RestoreException
import loading.WorldChecks

import math.Angles

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.TlsVersion
import okhttp3.internal.http.StatusLine
import okhttp3.internal.immutableListOf
import okhttp3.internal.parseHexDigit
import okio.Buffer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer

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

import settings.Features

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

import java.io.File
import java.io.IOException
import java.net.IDN
import java.net.InetAddress
import java.net.ProtocolException
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.math.PI
import kotlin.reflect.KClass

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.NullableSerializer

abstract class Helpers {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(variant: Int)

    companion object {

        // Read by showReviewDialog, where the entry's time decides freshness and its value must be
        // a ReviewInfo.
        @JvmField
        var cachedReviewInfo: TimedEntry? = null

        @JvmStatic
        fun getDrawable(context: Context, resId: Int): Drawable? {
            return ResourceManagerInternal.get().getDrawable(context, resId)
        }

        // Maps a primitive class to its wrapper (int to Integer, void to Void); other classes are
        // returned unchanged. The cast requires a KClass backed by a Java class; any other
        // implementation throws ClassCastException.
        @JvmStatic
        fun javaObjectTypeOf(kClass: KClass<*>): Class<*> {
            var jClass: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
            if (!jClass.isPrimitive) {
                return jClass
            }
            when (jClass.name) {
                "double" -> jClass = Double::class.javaObjectType
                "int" -> jClass = Int::class.javaObjectType
                "byte" -> jClass = Byte::class.javaObjectType
                "char" -> jClass = Char::class.javaObjectType
                "long" -> jClass = Long::class.javaObjectType
                "void" -> jClass = Void::class.javaObjectType
                "boolean" -> jClass = Boolean::class.javaObjectType
                "float" -> jClass = Float::class.javaObjectType
                "short" -> jClass = Short::class.javaObjectType
            }
            return jClass
        }

        // The inverse mapping: wrappers give their primitive type, Void gives void, and any other
        // non-primitive class gives null.
        @JvmStatic
        fun javaPrimitiveTypeOf(kClass: KClass<*>): Class<*>? {
            val jClass: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
            if (jClass.isPrimitive) {
                return jClass
            }
            return when (jClass.name) {
                "java.lang.Integer" -> Int::class.javaPrimitiveType
                "java.lang.Float" -> Float::class.javaPrimitiveType
                "java.lang.Short" -> Short::class.javaPrimitiveType
                "java.lang.Character" -> Char::class.javaPrimitiveType
                "java.lang.Boolean" -> Boolean::class.javaPrimitiveType
                "java.lang.Byte" -> Byte::class.javaPrimitiveType
                "java.lang.Long" -> Long::class.javaPrimitiveType
                "java.lang.Void" -> Void.TYPE
                "java.lang.Double" -> Double::class.javaPrimitiveType
                else -> null
            }
        }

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

        // Returns the last value reached when stepping from start toward end without computing end
        // - start, so nothing overflows. Remainders are normalized to [0, step) because Kotlin's %
        // keeps the dividend's sign. Example: start 0, end 10, step 3 gives 9, and step -3 from 10
        // to 0 gives 1. An empty progression returns end.
        @JvmStatic
        fun progressionLastElement(start: Int, end: Int, step: Int): Int {
            if (step > 0) {
                if (start < end) {
                    val endRem = end % step
                    val endMod = if (endRem < 0) endRem + step else endRem
                    val startRem = start % step
                    val diff = (endMod - (if (startRem < 0) startRem + step else startRem)) % step
                    return end - (if (diff < 0) diff + step else diff)
                }
            } else {
                // Step is zero or negative here; zero is rejected.
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                if (start > end) {
                    val negStep = -step
                    val startRem = start % negStep
                    val startMod = if (startRem < 0) startRem + negStep else startRem
                    val endRem = end % negStep
                    val diff = (startMod - (if (endRem < 0) endRem + negStep else endRem)) % negStep
                    return (if (diff < 0) diff + negStep else diff) + end
                }
            }
            return end
        }

        // Blocks until the future completes, retrying get() after each interrupt. The interrupt
        // flag is restored in finally, so callers still see it after a result or an
        // ExecutionException.
        @JvmStatic
        @Throws(ExecutionException::class)
        fun <V> getUninterruptibly(future: Future<V>): V {
            var interrupted = false
            try {
                while (true) {
                    try {
                        return future.get()
                    } catch (exception: InterruptedException) {
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }

        // format is applied only when the condition fails, so passing checks do no formatting.
        @JvmStatic
        fun hardAssert(condition: Boolean, format: String, vararg args: Any?) {
            if (!condition) {
                throw AssertionError("hardAssert failed: " + format.format(*args))
            }
        }

        // Polynomial hash step with multiplier 37. hashWith folds null in as 0, so hashWith(17,
        // null) is 629.
        @JvmStatic
        fun hashStep(hash: Int, value: Int): Int {
            return hash * 37 + value
        }

        @JvmStatic
        fun hashWith(hash: Int, value: Any?): Int {
            return hashStep(hash, value?.hashCode() ?: 0)
        }

        @JvmStatic
        fun scheduleListAction(list: List<Any?>, delay: Long) {
            Globals.runDelayed(delay, ListAction(list, 0))
        }

        // Returns the points where the segment meets the circle, from zero to two. A tangent
        // yields the same point twice.
        @JvmStatic
        fun segmentCircleIntersections(segment: Segment, circle: Circle): List<Point> {
            // Slopes beyond 1e6 in magnitude are handled as vertical, so huge slopes never enter
            // the quadratic.
            val vertical = Math.abs(segment.slope()) > 1.0E6
            val radius = circle.radius
            val y0 = segment.y1
            val x0 = segment.x1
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
                            val x2 = segment.x2
                            val minX = if (x0 > x2) x2 else x0
                            val maxX = if (x0 < x2) x2 else x0
                            // Roots are kept only inside the segment's x-range. y uses the
                            // unshifted intercept, because shiftedIntercept serves only the
                            // quadratic.
                            if (x <= maxX && minX <= x) {
                                add(Point(x, slope * x + intercept))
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
                            val y2 = segment.y2
                            val minY = if (y0 > y2) y2 else y0
                            val maxY = if (y0 < y2) y2 else y0
                            if (minY <= y && y <= maxY) {
                                add(Point(x0, y))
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
                            val intersection = edge1.intersection(edge2)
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
                        if (intersections.size == 4 && shape1.size() == 4 && shape2.size() == 3) {
                            return groupedIntersections(intersections, 0, shape1, shape2)
                        }
                        if (intersections.size == 4 && shape2.size() == 4 && shape1.size() == 3) {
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
                                if (shape2 is Rectangle && intersection1.opposite(intersection2, 1)) {
                                    return sharedEdgeIntersection(edges1, intersection1, intersection2, 1)
                                }
                            }
                            // The same test with the roles of the shapes swapped.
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
                            // One edge of shape1 crosses two adjacent edges of shape2, so the
                            // corner those edges share becomes the contact point.
                            if (intersection1.edgeIndex(0) == intersection2.edgeIndex(0) && intersection1.adjacent(intersection2, 1)) {
                                return cornerIntersection(
                                    intersection1, intersection2, edges2[intersection1.sharedVertex(intersection2, 1)].start(), true
                                )
                            }
                            if (intersection1.edgeIndex(1) == intersection2.edgeIndex(1) && intersection1.adjacent(intersection2, 0)) {
                                return cornerIntersection(
                                    intersection1, intersection2, edges1[intersection1.sharedVertex(intersection2, 0)].start(), false
                                )
                            }
                            // Each shape contributes a corner, baseA from shape1 and baseB from
                            // shape2. The distances from each crossing to both corners decide
                            // between one contact along the corner-to-corner segment and two
                            // contacts at the crossings.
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
                                val shortAngle = Angles.normalize(
                                    if (sumDirect == (if (sumDirect < sumCross) sumCross else sumDirect))
                                        StrictMath.atan2(dyAToA, dxAToA) - PI / 2
                                    else
                                        StrictMath.atan2(dyBToA, dxBToA) + PI / 2
                                )
                                val angle = if (!flipped) Angles.reverse(shortAngle) else shortAngle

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
                    return contacts.map { Contact(Angles.reverse(it.angle), it.depth, it.point) }
                }
            } else {
                if (shape2 is Circle && shape1 is Polygon) {
                    return intersectPolygonCircle(shape1, shape2)
                }
                // Reached for every pair except circle-circle. Compound shapes are split and each
                // part is tested against the other shape, where a null from a part adds nothing.
                // Any other pair throws.
                if (shape1 !is Circle || shape2 !is Circle) {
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
                // Circles overlap when the radii sum exceeds the distance between their centers.
                // With radii 2 and 3 at distance 4, the depth is 1 and the point lies 2.5 from the
                // first center toward the second.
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
                        EdgeHits(edge.index, points)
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
                            val center = Extensions.center(circle)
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
                            val basePoint = edges[if (startIndex == rect.size() - 1 && endIndex == 0) 0 else startIndex].start()
                            val edgeA = intersections[0].points.first()
                            val edgeB = intersections[1].points.first()
                            // distanceA * distanceB / |AB| is the corner's height above the chord
                            // when the corner is a right angle. With legs 3 and 4 and chord 5 it
                            // is 2.4.
                            val distanceA = basePoint.distanceTo(edgeA)
                            val distanceB = basePoint.distanceTo(edgeB)
                            val edgeABDistance = edgeA.distanceTo(edgeB)
                            val distance = distanceA * distanceB / edgeABDistance
                            val center = Extensions.center(circle)
                            val limit = 4.0

                            // If one leg is more than 4 times the other, the contact moves to the
                            // circle center's projection onto the long leg's edge. That point is
                            // kept only if it lies nearer the hit point than the corner does;
                            // otherwise the chord's midpoint is used.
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
                            val center = Point((edgeB.x + edgeA.x) / two, centerY)
                            val circleCenter = Extensions.center(circle)
                            val diffCircleToCenter: Line = Ray(center, circleCenter)
                            // index + 1 selects the edge after each hit edge; % 4 relies on the
                            // rectangle having four edges.
                            var edge: Line = edges[(intersections[0].index + 1) % 4]
                            val otherEdge: Line = edges[(intersections[1].index + 1) % 4]
                            val firstCrossing = diffCircleToCenter.intersection(edge)
                            // The second side edge is used only when the ray misses the first.
                            val crossing = firstCrossing ?: diffCircleToCenter.intersection(otherEdge)
                            val depth: Double
                            if (crossing != null) {
                                if (firstCrossing == null) {
                                    edge = otherEdge
                                }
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
                                val firstEdge: Line = edges[intersections[0].index]
                                val inside = firstEdge.start().takeIf { circle.contains(it) }
                                depth = center.distanceTo(inside ?: firstEdge.end())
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
            return shape1.maxX() < shape2.minX() || shape2.maxX() < shape1.minX() ||
                shape1.maxY() < shape2.minY() || shape2.maxY() < shape1.minY()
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
        fun isFreezeDisabled(): Boolean = !Features.isFreezeEnabled.isOn()

        // isSpaceChar adds no-break spaces such as U+00A0, which isWhitespace alone rejects.
        @JvmStatic
        fun isWhitespace(c: Char): Boolean = Character.isWhitespace(c) || Character.isSpaceChar(c)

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
                ("https://play.google.com/store/apps/details?id=" + activity.packageName).toUri()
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

        // Shows the in-app review flow. A cached ReviewInfo younger than the online
        // "reviewInfoMaxLifeTime" (60000 ms when unset) is used directly. Otherwise skipRequest
        // calls onFallback at once, and only without it is a new request made.
        @JvmStatic
        fun showReviewDialog(
            game: MainGameActivityHelper,
            skipRequest: Boolean,
            onReviewed: () -> Unit,
            onFallback: () -> Unit
        ) {
            MainGameActivityHelper.analytics.logEvent(
                "rate_dialog_open1",
                "p1" to game.levelState.currentLevel().toString(),
                "p0" to game.appData().likesNum.toString()
            )

            // Taken before any request, so later analytics events can report the delay since this
            // call.
            val currentTime = System.currentTimeMillis()
            val manager = ReviewManagerFactory.create(game.activity)

            val cached = cachedReviewInfo
            if (cached != null) {
                val maxLifeTime = game.appData().onlineConfigInt("reviewInfoMaxLifeTime")
                val fresh = if (TimeUtils.isWithin(maxLifeTime ?: 60000, cached.time)) cached else null
                if (fresh != null) {
                    MainGameActivityHelper.analytics.logEvent(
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
            onFallback: () -> Unit,
            onReviewed: () -> Unit,
            info: ReviewInfo
        ) {
            try {
                val flow = manager.launchReviewFlow(game.activity, info)

                MainGameActivityHelper.analytics.logEvent(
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
                MainGameActivityHelper.errorState?.setCrashed(true)
                val analytics = MainGameActivityHelper.analytics
                if (analytics != null && TimeUtils.hasElapsed(analytics.lastErrorTime, 10000L)) {
                    analytics.lastErrorTime = System.currentTimeMillis()
                    analytics.report("phys_error", ErrorReport(message, e, analytics, 0))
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
            val screen = game.screen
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
                    if (game.appData().onlineConfigFlag("showSkipShakeVideoButton") != false) button else null
                if (skipButton != null) {
                    return widgets + skipButton
                }
                return widgets
            }

            // Outside video mode the list is the prompt, the close button and the toggle button,
            // in that order.
            val promptButton = Screen.createPromptButton(0.78f, 6, ScreenAction(game, screen, 3), game.screen)
            val widgets: List<Any> = listOf(promptButton, closeButton)
            return widgets + toggleButton(game.screen, false, ScreenCallback(game, screen, 8))
        }

        // Saves the setting and attaches the listener with stored calibration. The message box and
        // banner are cleared before showMessage sets its own banner, which a later clear would
        // remove.
        @JvmStatic
        fun enableShaker(host: GameHost, screen: Screen) {
            (host as MainGameActivityHelper).appData().isShakerEnabled = true
            updateSensorListener(host, true, false)
            screen.setMessageBox(null)
            screen.setBanner(null)
            showMessage(host.screen, 2131755106)
        }

        @JvmStatic
        fun openSensorVideo(screen: Screen, playlist: Boolean) {
            MainGameActivityHelper.analytics.logEvent(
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
        @Throws(ProtocolException::class)
        fun parseStatusLine(statusLine: String): StatusLine {
            val codeStart: Int
            var protocol = Protocol.HTTP_1_0
            if (statusLine.startsWith("HTTP/1.")) {
                codeStart = 9
                // The length is checked before index 8 is read, and the ninth character must be
                // the space before the code.
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                // Only minor versions 0 and 1 are accepted; ICY lines keep HTTP_1_0.
                val httpMinorVersion = statusLine[7] - '0'
                if (httpMinorVersion != 0) {
                    if (httpMinorVersion != 1) {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }
                    protocol = Protocol.HTTP_1_1
                }
            } else {
                if (!statusLine.startsWith("ICY ")) {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                codeStart = 4
            }

            // Exactly three characters form the code, so "HTTP/1.1 20" is too short.
            if (statusLine.length < codeStart + 3) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            val code: Int
            try {
                code = statusLine.substring(codeStart, codeStart + 3).toInt()
            } catch (_: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            var message = ""
            // The message is optional: "HTTP/1.1 200" yields an empty message, but "HTTP/1.1 2000"
            // fails because a non-space follows the code.
            if (statusLine.length > codeStart + 3) {
                if (statusLine[codeStart + 3] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                message = statusLine.substring(codeStart + 4)
            }

            return StatusLine(protocol, code, message)
        }

        // Malformed JSON is reported as an IOException wrapping the JSONException.
        @JvmStatic
        @Throws(IOException::class)
        fun parseJsonMap(json: String): HashMap<String, Any?> {
            try {
                return jsonToMap(JSONObject(json))
            } catch (e: JSONException) {
                throw IOException(e)
            }
        }

        // ["a", "b"] gives "a/b", with no leading slash; an empty list gives "/".
        @JvmStatic
        fun joinPath(paths: List<String>): String {
            if (paths.isEmpty()) {
                return "/"
            }

            return StringBuilder().also { pathBuilder ->
                var isFirst = true
                for (pathPart in paths) {
                    if (!isFirst) {
                        pathBuilder.append("/")
                    }
                    pathBuilder.append(pathPart)
                    isFirst = false
                }
            }.toString()
        }

        // Preloading is on unless the online value is exactly "false"; a missing value enables it.
        @JvmStatic
        fun preloadReviewInfo(host: GameHost) {
            if ((host as MainGameActivityHelper).appData().onlineConfig("enable_reviewinfo_preload") != "false") {
                ReviewManagerFactory.create(host.activity).requestReviewFlow()
                    .addOnCompleteListener(TaskCallback(host, 5))
            }
        }

        // The key is checked first, so an entry with both null reports the key.
        @JvmStatic
        fun checkEntryNotNull(key: Any?, value: Any?) {
            if (key == null) {
                throw NullPointerException("null key in entry: null=$value")
            }
            if (value == null) {
                throw NullPointerException("null value in entry: $key=null")
            }
        }

        // Polygons give their vertices and circles only their center; any other shape throws
        // IllegalStateException.
        @JvmStatic
        fun keyPoints(shape: Shape): List<Point> {
            if (shape is Polygon) return shape.vertices()
            if (shape !is Circle) throw IllegalStateException(shape.toString())

            return listOf(Extensions.center(shape))
        }

        @JvmStatic
        fun checkNonnegative(value: Int, name: String) {
            require(value >= 0) { "$name cannot be negative but was: $value" }
        }

        // OR-ing the two values is negative if either one is, so one test covers both. size -
        // offset < byteCount avoids the overflow offset + byteCount could hit. Example: size 10,
        // offset 8, byteCount 3 throws.
        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            if ((offset or byteCount) < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        // 2..36 matches Character.MIN_RADIX and MAX_RADIX.
        @JvmStatic
        fun checkRadix(radix: Int) {
            if (radix !in 2..36) {
                throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
            }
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

        // Out-of-bounds is reported before a reversed range. fromIndex == toIndex is an allowed
        // empty range.
        @JvmStatic
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        // null, strings, numbers and booleans are written directly, while maps and collections go
        // through writeJson. Numbers JSONObject cannot write, such as NaN or infinity, become
        // IOException.
        @JvmStatic
        @Throws(IOException::class)
        fun toJsonString(o: Any?): String {
            if (o == null) {
                return "null"
            } else if (o is String) {
                return JSONObject.quote(o)
            } else if (o is Number) {
                try {
                    return JSONObject.numberToString(o)
                } catch (e: JSONException) {
                    throw IOException("Could not serialize number", e)
                }
            } else if (o is Boolean) {
                return if (o) "true" else "false"
            }
            try {
                val stringer = JSONStringer()
                writeJson(o, stringer)
                return stringer.toString()
            } catch (e: JSONException) {
                throw IOException("Failed to serialize JSON", e)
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

        // Recursive. Map keys must be Strings or the cast throws, and anything else is passed to
        // JSONStringer.value.
        @JvmStatic
        @Throws(JSONException::class)
        fun writeJson(o: Any?, stringer: JSONStringer) {
            if (o is Map<*, *>) {
                stringer.`object`()
                for ((key, value) in o) {
                    stringer.key(key as String)
                    writeJson(value, stringer)
                }
                stringer.endObject()
            } else if (o is Collection<*>) {
                stringer.array()
                for (value in o) {
                    writeJson(value, stringer)
                }
                stringer.endArray()
            } else {
                stringer.value(o)
            }
        }

        // Fallback contact with a fixed depth of 1.0 at the midpoint between the centers, angled
        // from shape1 toward shape2.
        @JvmStatic
        fun centerContact(shape1: Shape, shape2: Shape): List<Contact> {
            val aPoint = shape1.center()
            val bPoint = shape2.center()

            val line: Line = Ray(aPoint, bPoint)

            return listOf(Contact(line.angle(), 1.0, line.midpoint()))
        }

        // Hidden only when the sensor is off and more than 3 levels are solved with a record.
        @JvmStatic
        fun sensorToggleButton(screen: Screen): Button? {
            val game = screen.game
            val button = toggleButton(screen, game.appData().isSensorUsed, EmptyAction(0))
            val visible = if (!game.appData().isSensorUsed) {
                val solvedCount = game.levelState.levels().count { Extensions.isSet(it.record) && it.solved }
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
            edges: List<Segment>,
            edges2: List<Segment>,
            intersection: EdgeCrossing,
            intersection2: EdgeCrossing,
            diagElement: Rectangle,
            edgeFromIntersection: Int
        ): List<Contact> {
            val anchorPoint = edges[intersection.sharedVertex(intersection2, edgeFromIntersection)].start()
            val otherSide = if (edgeFromIntersection == 0) 1 else 0

            // The side edge is the one after the crossed edge if that edge's end lies inside
            // diagElement, else the one before; indices wrap within 0..3.
            val nextEdge: Line = if (diagElement.contains(edges2[intersection.edgeIndex(otherSide)].end())) {
                edges2[(intersection.edgeIndex(otherSide) + 1) % 4]
            } else {
                val previous = intersection.edgeIndex(otherSide) - 1
                edges2[if (previous < 0) 3 else previous]
            }

            val base = nextEdge.project(anchorPoint)
            val line: Line = Ray(base, anchorPoint)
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

        // Returns null when no system provider answers the emoji font intent or its package cannot
        // be read.
        @JvmStatic
        fun createEmojiConfig(context: Context): FontRequestEmojiCompatConfig? {
            // Look up a system content provider for the emoji font
            val packageManager = context.packageManager
            Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val emojiProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var emojiProviderInfo: ProviderInfo? = null

            for (resolveInfo in packageManager.queryIntentContentProviders(emojiProviderIntent, 0)) {
                val providerInfo = resolveInfo.providerInfo ?: continue
                val applicationInfo = providerInfo.applicationInfo
                // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM, so only providers from system apps
                // are accepted.
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    emojiProviderInfo = providerInfo
                    break
                }
            }

            val fontRequest: FontRequest? = if (emojiProviderInfo != null) {
                try {
                    val authority = emojiProviderInfo.authority
                    val packageName = emojiProviderInfo.packageName
                    // 64 is GET_SIGNATURES; the certificates let the font provider be verified
                    // against its signing.
                    val signatures = packageManager.getPackageInfo(packageName, 64).signatures
                    val signatureList = ArrayList<ByteArray>()
                    for (signature in signatures!!) {
                        signatureList.add(signature.toByteArray())
                    }
                    // FontRequest takes a list of certificate sets; here a single set holds all of
                    // the package's signatures.
                    FontRequest(authority, packageName, "emojicompat-emoji-font", listOf(signatureList))
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                null
            }
            return if (fontRequest != null) FontRequestEmojiCompatConfig(context, fontRequest) else null
        }

        // Shows a title banner, plus an arrow toward the message box's anchor when a box exists;
        // both are removed after 2500 ms.
        @JvmStatic
        fun showMessage(screen: Screen, textId: Int) {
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

        // Starts the coroutine through its dispatcher. If starting throws, the completion is
        // failed with the same error and the error is rethrown, so both the coroutine and the
        // caller see it.
        @JvmStatic
        @OptIn(InternalCoroutinesApi::class)
        fun <T> startCancellable(
            block: suspend AbstractCoroutine<T>.() -> T,
            receiver: AbstractCoroutine<T>,
            completion: AbstractCoroutine<T>
        ) {
            try {
                val continuation = block.createCoroutineUnintercepted(receiver, completion).intercepted()
                continuation.resumeCancellableWith(Result.success(Unit))
            } catch (e: Throwable) {
                completion.resumeWith(Result.failure(e))
                throw e
            }
        }

        // Empty segments are dropped: "/a//b/" gives [a, b], and "" or "/" gives an empty list.
        @JvmStatic
        fun splitPath(path: String): ArrayList<String> {
            val parts = ArrayList<String>()
            val segments = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()

            var i = 0
            while (i < segments.size) {
                if (segments[i].isNotEmpty()) {
                    parts.add(segments[i])
                }
                i++
            }

            return parts
        }

        // With the sensor on, a help button is shown. Otherwise the intro button appears once at
        // least 2 levels are solved with a record and an accelerometer exists. Its text is 1.3
        // times larger until the shake has been presented, and the intro event is logged each time
        // the button is built.
        @JvmStatic
        fun sensorHintButton(screen: Screen): Button? {
            val verticalHelpY = Layout.alignedY(0.95, AlignEnd)
            val verticalHelpSize = Layout.textSize(0.025)
            val game = screen.game

            if (game.appData().isSensorUsed) {
                return Layout.button(
                    screen, 2131755122, verticalHelpY, verticalHelpSize, null,
                    ScreenAction(game, screen, 2), 88
                )
            }
            val solvedCount = game.levelState.levels().count { Extensions.isSet(it.record) && it.solved }
            if (solvedCount >= 2) {
                val accelerometer = game.accelerometer
                if (accelerometer != null) {
                    MainGameActivityHelper.analytics.logEvent("sensor_intro0")
                    return Layout.button(
                        screen, 2131755123, verticalHelpY,
                        if (!game.appData().isShakePresented) TextSize(verticalHelpSize.value * 1.3f) else verticalHelpSize,
                        null, SensorIntroAction(game, screen, accelerometer), 88
                    )
                }
            }
            return null
        }

        // Parses host[start, limit) as an IPv6 address into 16 bytes, or returns null on any
        // syntax error. b counts the bytes written so far, and compress is the byte offset where
        // the "::" zeros go, or -1 when there is no "::".
        @JvmStatic
        fun decodeIpv6(start: Int, limit: Int, host: String): InetAddress? {
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupOffset = -1

            var i = start
            while (i < limit) {
                if (b == 16) {
                    return null
                }
                val afterColons = i + 2
                if (afterColons <= limit && host.startsWith("::", i)) {
                    // Only one "::" compression is allowed
                    if (compress != -1) {
                        return null
                    }
                    // b advances by 2 before the position is recorded, so the "::" run always
                    // covers at least one zero group.
                    b += 2
                    compress = b
                    if (afterColons == limit) {
                        break
                    }
                    groupOffset = afterColons
                } else {
                    // Except at the start or right after "::", each group must be preceded by a
                    // single ':'. Any other separator except '.' makes the address invalid.
                    if (b != 0) {
                        if (!host.startsWith(":", i)) {
                            if (host.startsWith(".", i)) {
                                // Rewind to the previous group and read it as an embedded IPv4 address
                                var dot = b - 2
                                val ipv4Start = dot
                                // The IPv4 text restarts at the previous group's start, because
                                // that group was first read as hex. Its bytes overwrite the two
                                // bytes just written and must add exactly two more.
                                var pos = groupOffset
                                while (pos < limit) {
                                    if (dot == 16) {
                                        return null
                                    }
                                    if (dot != ipv4Start) {
                                        if (host[pos] != '.') {
                                            return null
                                        }
                                        pos++
                                    }
                                    var value = 0
                                    var end = pos
                                    while (end < limit) {
                                        val c = host[end]
                                        if (c < '0' || c > '9') {
                                            break
                                        }
                                        // A part that starts with 0 cannot have more digits, so
                                        // "01" is rejected while "0" is allowed. Values above 255
                                        // are rejected as soon as they appear, so long digit runs
                                        // cannot overflow.
                                        if (value == 0 && pos != end) {
                                            return null
                                        }
                                        value = value * 10 + (c - '0')
                                        if (value > 255) {
                                            return null
                                        }
                                        end++
                                    }
                                    if (end - pos == 0) {
                                        return null
                                    }
                                    address[dot] = value.toByte()
                                    dot++
                                    pos = end
                                }
                                // Success only if exactly four parts were read: dot began two
                                // bytes back, so four bytes end two past b.
                                if (dot == b + 2) {
                                    b += 2
                                    break
                                }
                            }
                            return null
                        }
                        i++
                    }
                    groupOffset = i
                }
                var value = 0
                i = groupOffset
                while (i < limit) {
                    val hexDigit = host[i].parseHexDigit()
                    if (hexDigit == -1) {
                        break
                    }
                    value = (value shl 4) + hexDigit
                    i++
                }
                val groupLength = i - groupOffset
                // Each group needs 1 to 4 hex digits, so an empty group or "12345" is rejected.
                if (groupLength == 0 || groupLength > 4) {
                    return null
                }
                address[b] = (value ushr 8 and 0xff).toByte()
                address[b + 1] = (value and 0xff).toByte()
                b += 2
            }

            // Without "::" the groups must fill all 16 bytes. With it, the bytes written after the
            // compression point move to the end and the gap is zeroed. For "1::2", b ends at 6 and
            // compress is 4. Bytes 4..5 move to 14..15 and bytes 4..13 are zeroed, giving
            // 1:0:0:0:0:0:0:2.
            if (b != 16) {
                if (compress == -1) {
                    return null
                }
                val tail = b - compress
                System.arraycopy(address, compress, address, 16 - tail, tail)
                Arrays.fill(address, compress, 16 - b + compress, 0.toByte())
            }

            return InetAddress.getByAddress(address)
        }

        // Two contacts normal to the shared edge, one per crossing. Each depth is the distance
        // from a crossing to an endpoint of its crossed edge. The endpoint is chosen by whether
        // the first crossed edge's start lies on the shared edge.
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

            val baseAngle = Angles.normalize(anchor.angle() + PI / 2)
            // The normal is reversed for side 0, the opposite of perpendicularAngle.
            val angleBase = if (edgeFromIntersection != 1) Angles.reverse(baseAngle) else baseAngle

            return listOf(Contact(angleBase, bTrueDistance, pointB), Contact(angleBase, aTrueDistance, pointA))
        }

        // With the sensor unused and freeze not allowed, the listener is detached. Otherwise it is
        // attached with a 50000 µs sampling period (20 Hz).
        @JvmStatic
        fun updateSensorListener(host: GameHost, applyCalibration: Boolean, allowFreeze: Boolean) {
            val activity = host as MainGameActivityHelper
            val sensorUsed = activity.appData().isSensorUsed

            if (!sensorUsed && !allowFreeze) {
                activity.accelerometer?.setListener(null)
            } else {
                // A missing accelerometer is reported at most once per 10 s and is then skipped.
                if (activity.accelerometer == null) {
                    Log.e("SOLDERIO", "no accelr created", null)
                    MainGameActivityHelper.errorState?.setCrashed(true)
                    val analytics = MainGameActivityHelper.analytics
                    if (analytics != null && TimeUtils.hasElapsed(analytics.lastErrorTime, 10000L)) {
                        analytics.lastErrorTime = System.currentTimeMillis()
                        analytics.report("phys_error", ErrorReport("no accelr created", null, analytics, 0))
                    }
                }
                val accelerometer = activity.accelerometer
                if (accelerometer != null) {
                    if (applyCalibration) {
                        val data = activity.appData()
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
            Features.isFreezeEnabled.value = 0.0

            val screen = activity.screen
            screen.layoutState.dirty = true
            screen.invalidate()
        }

        // Returns a lowercase ASCII name, the compressed text form of an IPv6 literal, or null if
        // the host cannot be used.
        @JvmStatic
        fun canonicalHost(host: String): String? {
            if (host.contains(":")) {
                // The host is an IPv6 address, possibly in brackets
                val inetAddress = if (host.startsWith("[") && host.endsWith("]")) {
                    decodeIpv6(1, host.length - 1, host)
                } else {
                    decodeIpv6(0, host.length, host)
                }
                if (inetAddress != null) {
                    val address = inetAddress.address
                    if (address.size == 16) {
                        // Find the longest sequence of zeroes in the address.
                        var longest = 0
                        var compress = -1
                        var i = 0
                        while (i < address.size) {
                            var j = i
                            while (j < 16 && address[j].toInt() == 0 && address[j + 1].toInt() == 0) {
                                j += 2
                            }
                            val count = j - i
                            // Only runs of at least two zero groups (4 bytes) are compressed. On
                            // equal length the first run wins because of the strict comparison.
                            if (count > longest && count >= 4) {
                                compress = i
                                longest = count
                            }
                            // Stepping two past j also skips the nonzero group that ended the run,
                            // so runs only start at group boundaries.
                            i = j + 2
                        }
                        // Emit each 16-bit value, replacing the longest sequence of zeroes with "::".
                        val buffer = Buffer()
                        i = 0
                        while (i < address.size) {
                            // This ':' plus the separator written before the next group yields
                            // "::". A run that reaches the end needs its second ':' written here.
                            // Example: 2001:db8:0:0:1:0:0:1 becomes 2001:db8::1:0:0:1.
                            if (i == compress) {
                                buffer.writeByte(':'.code)
                                i += longest
                                if (i == 16) {
                                    buffer.writeByte(':'.code)
                                }
                            } else {
                                if (i > 0) buffer.writeByte(':'.code)
                                val group = (address[i].toInt() and 0xff) shl 8 or (address[i + 1].toInt() and 0xff)
                                // Groups are written in hex without leading zeros, so 0x0db8
                                // prints as db8.
                                buffer.writeHexadecimalUnsignedLong(group.toLong())
                                i += 2
                            }
                        }
                        return buffer.readUtf8()
                    }
                    if (address.size != 4) {
                        throw AssertionError("Invalid IPv6 address: '$host'")
                    }
                    return inetAddress.hostAddress
                }
            } else {
                try {
                    // Locale.US keeps lowercasing independent of the device locale, whose rules
                    // (Turkish, for one) could map 'I' differently.
                    val result = IDN.toASCII(host).lowercase(Locale.US)
                    if (result.isNotEmpty()) {
                        for (c in result) {
                            // Rejects control characters, anything outside ASCII, and the space
                            // and delimiter characters listed, which have special meaning in URLs.
                            if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                                return null
                            }
                        }
                        return result
                    }
                } catch (_: IllegalArgumentException) {
                }
            }
            // Empty names, names IDN cannot convert and undecodable IPv6 literals all end here.
            return null
        }

        // Comparing the uppercased forms and then their lowercased forms catches pairs that match
        // under only one of the two mappings.
        @JvmStatic
        fun charEquals(expectedChar: Char, c: Char, ignoreCase: Boolean): Boolean {
            if (expectedChar == c) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upperExpected = expectedChar.uppercaseChar()
            val upperActual = c.uppercaseChar()
            return upperExpected == upperActual || upperExpected.lowercaseChar() == upperActual.lowercaseChar()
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
            val groups = intersections.groupBy { it.edge(edgeFromIntersection).index }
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

        @JvmStatic
        fun objectsEqual(expected: Any?, actual: Any?) = expected?.equals(actual) ?: (actual == null)

        // Normal to the first crossing's edge on the given side, reversed for side 1.
        @JvmStatic
        fun perpendicularAngle(edgeFromIntersection: Int, group: List<EdgeCrossing>): Double {
            val x = Angles.normalize(group[0].edge(edgeFromIntersection).angle() + PI / 2)

            if (edgeFromIntersection == 0) return x

            return Angles.reverse(x)
        }

        // Estimated size: 8 for numbers, 4 for booleans, and string length plus 2 for strings. A
        // priority adds 24 and its own size. "abc" alone is 5; with a numeric priority it is 37.
        @JvmStatic
        fun leafSize(node: LeafNode<*>): Long {
            var leafNodeOverhead = 8L
            if (node !is DoubleNode && node !is LongNode) {
                if (node is BooleanNode) {
                    leafNodeOverhead = 4L
                } else {
                    if (node !is StringNode) {
                        throw IllegalArgumentException("Unknown leaf node type: ${node.javaClass}")
                    }
                    leafNodeOverhead = (node.value as String).length + 2L
                }
            }

            if (node.priority.isEmpty()) {
                return leafNodeOverhead
            }
            return leafSize(node.priority as LeafNode<*>) + (leafNodeOverhead + 24L)
        }

        // The anchor corner is projected onto the segment between the crossings. The contact is at
        // the anchor with that distance as depth, and its angle is reversed when clockwise is
        // true.
        @JvmStatic
        fun cornerIntersection(
            intersection1: EdgeCrossing,
            intersection2: EdgeCrossing,
            anchor: Point,
            clockwise: Boolean
        ): List<Contact> {
            val center = Segment(intersection1.point, intersection2.point, 0).project(anchor)

            val line: Line = Segment(center, anchor, 0)

            val angle = line.angle()
            val x = if (clockwise) Angles.reverse(angle) else angle
            val y = line.length()

            return listOf(Contact(x, y, anchor))
        }

        // Empty nodes count 4. A parent counts 1 plus, per child, the name length + 4 + the
        // child's size, so {"a": true} gives 1 + 1 + 4 + 4 = 10. A priority adds 12 and its leaf
        // size.
        @JvmStatic
        fun estimateSize(node: Node): Long {
            if (node.isEmpty()) return 4L
            if (node.isLeafNode()) {
                return leafSize(node as LeafNode<*>)
            }

            G0.o_2.b("Unexpected node type: ${node.javaClass}", node is ChildrenNode)

            var size = 1L
            for (child in node) {
                size = size + child.name.asString().length + 4L + estimateSize(child.node)
            }

            if (!node.priority.isEmpty()) {
                // Reference and size estimate of the priority
                return leafSize(node.priority as LeafNode<*>) + (size + 12L)
            }
            return size
        }

        // Converts recursively to maps and lists. JSONObject.NULL becomes null, and other values
        // pass through.
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(value: Any?): Any? {
            if (value is JSONObject) return jsonToMap(value)
            if (value is JSONArray) {
                val list: MutableList<Any?> = ArrayList(value.length())
                for (i in 0 until value.length()) {
                    list.add(fromJson(value[i]))
                }
                return list
            }
            return if (value == JSONObject.NULL) {
                null
            } else {
                value
            }
        }

        // HashMap does not keep the JSON key order.
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonToMap(json: JSONObject): HashMap<String, Any?> {
            val result: HashMap<String, Any?> = HashMap(json.length())
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result[key] = fromJson(json[key])
            }
            return result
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
        fun toggleButton(screen: Screen, enabled: Boolean, onClick: () -> Unit): Button {
            return Layout.textButton(
                screen, Strings.get(2131755141), Layout.alignedX(0.05, AlignStart), Layout.alignedY(0.95, AlignEnd),
                Layout.textSize(0.025), false, false, ToggleAction(screen, enabled, onClick, 2)
            )
        }

        // A null cipher suite or protocol throws IllegalStateException. The NULL cipher suites and
        // protocol "NONE" mean no real handshake took place and raise IOException.
        @JvmStatic
        @Throws(IOException::class)
        fun handshakeOf(session: SSLSession): Handshake {
            val cipherSuiteString = session.cipherSuite
                ?: throw IllegalStateException("cipherSuite == null")
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)
            val tlsVersionString = session.protocol
                ?: throw IllegalStateException("tlsVersion == null")
            if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")
            val tlsVersion = TlsVersion.forJavaName(tlsVersionString)

            // An unverified peer yields an empty list instead of an error. The copy is taken now,
            // so the lambda returns this snapshot.
            val peerCertificatesCopy: List<Certificate> = try {
                val peerCertificates = session.peerCertificates
                if (peerCertificates != null) immutableListOf(*peerCertificates) else emptyList()
            } catch (e: SSLPeerUnverifiedException) {
                emptyList()
            }

            val localCertificates = session.localCertificates
            return Handshake(
                tlsVersion,
                cipherSuite,
                if (localCertificates != null) immutableListOf(*localCertificates) else emptyList()
            ) { peerCertificatesCopy }
        }

        @JvmStatic
        fun annotationKClass(annotation: Annotation): KClass<out Annotation> = annotation.annotationClass

        @JvmStatic
        fun asActiveElement(element: Element): ActiveElement? = element as? ActiveElement
    }

    abstract fun child(key: M0.c_2): Helpers

    abstract fun node(): Node

    abstract fun casListeners(future: m.h_2<*>, expect: m.d_2?, update: m.d_2?): Boolean

    abstract fun casValue(future: m.h_2<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: m.h_2<*>, expect: m.g_2?, update: m.g_2?): Boolean

    abstract fun putNext(waiter: m.g_2, newValue: m.g_2?)

    abstract fun putThread(waiter: m.g_2, newValue: Thread?)

    abstract fun createFromFontFamilyFilesResourceEntry(
        context: Context,
        entry: FontResourcesParserCompat.FontFamilyFilesResourceEntry,
        resources: Resources,
        style: Int
    ): Typeface?

    abstract fun createFromFontInfo(
        context: Context,
        fonts: Array<FontsContractCompat.FontInfo>,
        style: Int
    ): Typeface?

    open fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int
    ): Typeface? {
        // The resource is copied to a temp file because createFromFile takes a path. The file is
        // deleted on every path, and failures return null.
        val tmpFile: File = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            if (!TypefaceCompatUtil.copyToFile(tmpFile, resources, id)) {
                return null
            }
            return Typeface.createFromFile(tmpFile.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            tmpFile.delete()
        }
    }

    /**
     * Style bit 1 asks for weight 700 and bit 2 for italic. For a 700 upright target, a 600 italic
     * font scores 201 and a 400 upright font 600. Ties keep the earlier font, and an empty array
     * gives null.
     */
    open fun findBestInfo(style: Int, fonts: Array<FontsContractCompat.FontInfo>): FontsContractCompat.FontInfo? {
        val targetWeight = if ((style and 1) == 0) 400 else 700
        val isTargetItalic = (style and 2) != 0
        var best: FontsContractCompat.FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // Weight distance counts double; a mismatched italic flag adds one
            val score = Math.abs(font.weight - targetWeight) * 2 + (if (font.isItalic == isTargetItalic) 0 else 1)
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }
}
