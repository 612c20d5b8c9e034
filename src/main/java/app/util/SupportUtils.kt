package app.util

import app.hint.Interactive
import app.imagecache.LevelMeta
import com.solderio.LevelInfo
import geom.Point2
import geom.Shape
import physics.Container
import physics.Particle
import physics.Solid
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

    /**
     * True for a level played with gestures alone; false for a shake level (one with a repeated
     * award for passing it again with the sensor).
     */
    @JvmStatic
    fun isUnitScale(info: LevelInfo): Boolean = !(info.repeatedAward > 0f)

    /** The left edge of the bodies' outlines together. */
    @JvmStatic
    fun minX(solids: Iterable<Solid>): Double = solids.minOf { it.shape.minX }

    @JvmStatic
    fun maxX(solids: Iterable<Solid>): Double = solids.maxOf { it.shape.maxX }

    @JvmStatic
    fun minY(solids: Iterable<Solid>): Double = solids.minOf { it.shape.minY }

    @JvmStatic
    fun maxY(solids: Iterable<Solid>): Double = solids.maxOf { it.shape.maxY }

    /** True for a shake level in the level list: its entry has a repeated award (see isUnitScale). */
    @JvmStatic
    fun isOneScale(meta: LevelMeta): Boolean = meta.repeatedAward > 0f

    /**
     * Runs a HUD item's action: at once, or, for an item that acts on the level (isHidden()),
     * once the level is idle, the simulation being stopped first.
     */
    @JvmStatic
    fun checkAndRun(node: Interactive, action: () -> Any?) {
        if (node.isHidden()) node.game.runWhenIdle(action) else action()
    }
}
