package app.util

import geom.Point2
import geom.Shape
import physics.Container
import physics.Particle
import kotlin.math.hypot

/**
 * Static helpers for shapes and force items.
 */
object SupportUtils {
    /** The centre of the shape. */
    @JvmStatic
    fun toPoint(shape: Shape): Point2 = Point2(shape.x, shape.y)

    /** The diagonal of the shape's bounding box: its overall size. */
    @JvmStatic
    fun distance(shape: Shape): Double = hypot(shape.maxX - shape.minX, shape.maxY - shape.minY)

    /** The smallest mass among the bodies the item acts on. */
    @JvmStatic
    fun minValue(container: Container): Double = container.items.minOf { (it as Particle).mass }
}
