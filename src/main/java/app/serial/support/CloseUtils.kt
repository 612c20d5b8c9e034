package app.serial.support

import geom.CartesianVector
import geom.Point2
import geom.Polygon
import geom.PolarVector
import geom.Vector
import geom.Vectors
import world.WorldHolder
import kotlin.math.cos
import kotlin.math.sin

/**
 * Static vector helpers shared by the geometry classes and the physics model.
 */
object CloseUtils {
  /** The vector's direction with the given length. */
  @JvmStatic
  fun scaleTo(vector: Vector, length: Double): PolarVector = PolarVector(length, vector.angle)

  /** Signed length of the vector's projection on the direction [angle]. */
  @JvmStatic
  fun componentAlong(vector: Vector, angle: Double): Double = vector.x * cos(angle) + vector.y * sin(angle)

  /** The vector turned by [angle] (radians), with its length kept. */
  @JvmStatic
  fun rotateVector(vector: Vector, angle: Double): PolarVector = PolarVector(vector.value, vector.angle + angle)

  /** Scale of a swing sample in SensorTracker (delta over maxAccel, times the axis sign). */
  @JvmField
  var sensorScale = 1f

  /** While set, the menu screen shows no toolbar (MenuScreen.getItems). */
  @JvmField
  var isDisabled: Boolean = false

  /** True when edges [first] and [second] of [polygon] are neighbours (edge i runs from vertex i to i + 1). */
  @JvmStatic
  fun isWithin(first: Int, second: Int, polygon: Polygon): Boolean {
    val count = polygon.vertexCount()
    val step = Math.floorMod(second - first, count)
    return step == 1 || step == count - 1
  }

  /** True when edges [first] and [second] of [polygon] face each other (half the polygon apart). */
  @JvmStatic
  fun isCovering(first: Int, second: Int, polygon: Polygon): Boolean {
    val count = polygon.vertexCount()
    return count % 2 == 0 && Math.floorMod(second - first, count) == count / 2
  }

  /** Signed coordinate of [point] along the direction [angle]. */
  @JvmStatic
  fun coordinateAt(point: Point2, angle: Double): Double = point.x * cos(angle) + point.y * sin(angle)

  @JvmStatic
  fun divideVector(vector: Vector, divisor: Double): CartesianVector =
    CartesianVector(vector.x / divisor, vector.y / divisor)

  @JvmStatic
  fun negateVector(vector: Vector): CartesianVector = CartesianVector(-vector.x, -vector.y)

  @JvmStatic
  fun perpendicular(vector: Vector): CartesianVector {
    val x = -vector.y
    val y = vector.x
    return CartesianVector(x, y)
  }

  @JvmStatic
  fun addVectors(first: Vector, second: Vector): CartesianVector {
    val firstX = first.x
    val x = second.x + firstX
    val firstY = first.y
    val y = second.y + firstY
    return CartesianVector(x, y)
  }

  @JvmStatic
  fun scaleVector(vector: Vector, factor: Double): CartesianVector =
    CartesianVector(vector.x * factor, vector.y * factor)

  @JvmStatic
  fun copyVector(vector: Vector): CartesianVector = CartesianVector(vector.x, vector.y)

  @JvmStatic
  fun withLength(vector: Vector, length: Double): CartesianVector {
    // A zero-length vector gives an infinite inverse, so ZERO is returned instead.
    val inverseLength = 1 / vector.value
    if (!inverseLength.isInfinite() && !inverseLength.isNaN()) {
      val unitY = vector.y * inverseLength
      val unitX = vector.x * inverseLength
      return CartesianVector(unitX * length, length * unitY)
    }
    return Vectors.ZERO
  }

  /** Scales [value] by the unit system for the given [dimension], and by the time factor when [timed]. */
  @JvmStatic
  fun scaleByUnits(value: Double, dimension: Int, timed: Boolean): Double {
    // Dimension codes run from 0 to 5. For example, with length 2 and mass 3, dimension 5 scales
    // by 12. Any other code throws.
    val factor = when (dimension) {
      0 -> 1.0
      1 -> WorldHolder.state.scale
      2 -> {
        val length = WorldHolder.state.scale
        length * length
      }
      3 -> WorldHolder.state.mass
      4 -> {
        val units = WorldHolder.state
        val mass = units.mass
        units.scale * mass
      }
      5 -> {
        val units = WorldHolder.state
        val mass = units.mass
        val length = units.scale
        length * length * mass
      }
      else -> throw IllegalStateException(dimension.toString())
    }
    val scaled = value * factor
    // The time factor multiplies after the unit factor when timed is true.
    return if (timed) scaled * WorldHolder.state.timeScale else scaled
  }
}
