/*
 * Converts between screen pixels and world coordinates for one view and decides whether a screen
 * point can reach a body. The x mapping offsets by x0 and scales by worldView.width over
 * viewWidth. The y mapping flips the axis, offsets by y0 and uses visibleHeight, the world height
 * that matches the view's aspect ratio. canReach tries containment first, then nearness through
 * isLineClear, then quads swept by the offset from getBodySize.
 */
package com.solderio.global

import app.render.JointShape
import app.render.ShapeDrawer
import app.render.SingleSource
import geom.Circle
import geom.CartesianVector as GVector
import geom.Line
import geom.Point2
import geom.PolarVector
import geom.Polygon
import geom.Rectangle
import geom.RigidPolygon
import geom.Shape
import physics.FixtureData
import physics.NoValue
import physics.Rotation
import physics.Solid
import world.WorldView
import kotlin.math.atan2
import kotlin.math.sqrt

// Rendering

data class ViewTransform(
  @JvmField val viewWidth: Float,
  @JvmField val viewHeight: Float,
  @JvmField val x0: Float,
  @JvmField var y0: Float,
  @JvmField val ballsZWidth:Double,
  @JvmField val worldView: WorldView,
  @JvmField val origWorldView:WorldView,
  @JvmField val effViewWidth: Float
) {

  /**
   * Returns true if target is inside the shape. When not safe, it is also true if target is within
   * 2% of effViewWidth, as a world length, of the shape. Otherwise it is true only when a swept
   * quad contains target.
   */
  fun canReach(body: Solid, target:Point2, safe: Boolean):Boolean{
    if ( body.shape.contains( target ) ) return true
    if ( !safe && isLineClear(target, body.shape, effViewWidth *0.02f)) return true
    val canReachByObject  =  when (val shape = body.shape) {
      is Circle ->
        when ( body.kind ) {
          is NoValue -> shape.contains(target)
          is Rotation -> {
            val side = getBodySize(body)
            // centerToC is a radius-long vector at angle -3π/4, so the quad joins the two ends of
            // that diameter to the same ends shifted by (-side, side).
            val centerToC = PolarVector(shape.radius, -3 * Math.PI / 4)
            val relPos = GVector(-side, side)
            val polyShape = RigidPolygon(
              listOf(
                shape.toPoint().plus(centerToC), (shape.toPoint() + centerToC + relPos), (shape.toPoint() + relPos - centerToC), shape.toPoint().minus(centerToC)
              )
            )
            polyShape.contains(target)
          }
          else -> throw NoWhenBranchMatchedException()
        }

      is Polygon ->{
        // zipWithNext pairs consecutive points, so n points give n-1 quads; for example, 4 points
        // give 3.
        val transform = ShapeDrawer.getPolygonPoints(shape)
        val bodySize = getBodySize(body)
        val relativePoint = GVector(-bodySize, bodySize)
        // one quad per edge, swept by the body's offset
        val rigidShapes = transform.zipWithNext { from, to ->
          RigidPolygon(listOf(from, from + relativePoint, to + relativePoint, to))
        }
        rigidShapes.any { it.contains(target) }
      }
      else -> false
    }
    if ( ! canReachByObject ) return false
    else return true
  }
  /**
   * Returns true when endPoint is near the shape. For a circle, it must be within w in world units
   * plus the radius of the center. For a polygon, it must be strictly closer than w to some edge's
   * start point or to a perpendicular foot on an edge. Any other shape gives false.
   */
  fun isLineClear(endPoint: Point2, shape: Shape, w: Float): Boolean {
    var distToShape = Double.MAX_VALUE
    if ( shape is Circle ) {
      distToShape = shape.toPoint().distanceTo(endPoint)
      if ( !( distToShape <= toWorldWidth(w) + shape.radius ) ) return false
    } else if ( shape is Polygon ) {
      for ( line: Line in shape.edges ) {
        val p1 = line.startPoint
        val b = p1.distanceTo(endPoint)
        if ( b < distToShape ) {
          endPoint.angleTo(p1)
          distToShape = b
        }
        val perp: Point2 = line.perpendicularFoot(endPoint)
        val b2 = endPoint.distanceTo(perp)
        if ( b2 < distToShape ) {
          // The foot counts only if it is within the edge length of both ends, so it lies on the
          // segment: for edge (0,0)-(4,0), a foot at (5,0) is 5 from the start and is skipped.
          if (perp.distanceTo(p1) <= line.length && perp.distanceTo(line.endPoint) <= line.length ) {
            distToShape =  b2
            atan2(perp.y - endPoint.y, perp.x - endPoint.x)
          }
        }
      }
      if ( !( distToShape < toWorldWidth(w) ) ) return false
    } else {
      return false
    }
    return true
  }
  /**
   * Unwraps a SingleSource to its node. A Solid is then sized by its kind, and a JointShape is 3%
   * of the world view width; anything else throws IllegalStateException naming its class.
   */
  fun getBodySize(item: Any): Double {
    val node = if (item is SingleSource) item.node else item
    if ( node is Solid) {
      return when (node.kind) {
        is NoValue -> {
          // a body of this kind always has a circle shape
          node.shape as Circle
          ballsZWidth * (sqrt(2f) / 2)
        }

        is Rotation -> {
          node.fixture?.let {
            // A spring fixture's size is an eighth of its Rectangle width; the cast throws
            // ClassCastException for any other shape.
            if ( it.type == "spring")
              return (node.shape as Rectangle).width / 8
          }
          val rotSize = ( node.kind as Rotation).rate * 10000.0 * (sqrt(2f) / 2)
          rotSize
        }
        else -> throw NoWhenBranchMatchedException()
      }
    } else if ( node is JointShape) {
      return 0.03 * worldView.width.toFloat()
    } else {
      throw IllegalStateException(item.javaClass.toString())
    }
  }

  /**
   * Applies the same 10000·√2/2 factor as a Rotation body's size before converting the world
   * length to pixels.
   */
  fun toViewSize(figSize: Double): Float = toViewWidth(figSize * 10000 * (sqrt(2f) / 2))

  /**
   * For example, with x0 0, world x0 10, world width 50 and viewWidth 1000, screenX 200 gives 10 +
   * 200·50/1000 = 20; toScreenX undoes this.
   */
  fun toWorldX(screenX: Float): Double =
    worldView.x0.toFloat() +  (screenX - x0 ).toDouble() * worldView.width.toFloat() / viewWidth
  /**
   * Screen y grows downward, so the distance up from the bottom edge, shifted by y0, is scaled by
   * visibleHeight/viewHeight; toScreenY is its inverse.
   */
  fun toWorldY(screenY: Float): Double=
    worldView.y0.toFloat() + (viewHeight - screenY +  y0).toDouble() * visibleHeight/ viewHeight

  fun toViewWidth(width : Double): Float = width.toFloat()  * viewWidth  / worldView.width.toFloat()

  fun toWorldWidth(d: Float): Double= d.toDouble()  * worldView.width.toFloat() / viewWidth
  fun screenToWorld(r: VPos): Point2 =
    Point2(toWorldX(r.x), toWorldY( r.y ))

  fun toScreenX(worldX: Double): Float {
    return  x0 +  ((worldX -  worldView.x0.toFloat())* viewWidth  / worldView.width.toFloat()).toFloat()
  }
  fun toScreenY(worldY: Double): Float {
    return  y0 + ((visibleHeight + worldView.y0.toFloat() - worldY) * viewHeight / visibleHeight).toFloat()
  }
  /**
   * For example, world width 50 on a 1000×500 view shows 25 world units of height.
   */
  val visibleHeight: Float get() = worldView.width.toFloat() / ( (viewWidth).toFloat() / viewHeight)
  fun worldToScreen(u: Point2): VPos =
    VPos(toScreenX(u.x),toScreenY(u.y))

  override fun toString(): String =
    "View(viewWidth=$viewWidth, viewHeight=$viewHeight, x0=$x0, y0=$y0, ballsZWidth=$ballsZWidth, worldView=$worldView, origWorldView=$origWorldView, effViewWidth=$effViewWidth)"

  /** The names Java callers use for toWorldX/toWorldY. */
  fun screenToWorldX(screenX: Float): Double = toWorldX(screenX)
  fun screenToWorldY(screenY: Float): Double = toWorldY(screenY)
  /** The accessor names Java callers (BoardView) use for the fields y0 and viewHeight. */
  fun getY0(): Float = y0
  fun setY0(value: Float) { y0 = value }
  fun getViewHeight(): Float = viewHeight

  companion object {
    /** The same transform showing another part of the world. */
    @JvmStatic
    fun withWorldView(transform: ViewTransform, worldView: WorldView): ViewTransform =
      transform.copy(worldView = worldView)
  }
}

// The names this file was written with, on the real members that hold them.
private val Solid.kind get() = type
private fun Circle.toPoint() = center
private val Polygon.edges get() = edges()
private val Line.startPoint get() = startPoint()
private val Line.endPoint get() = endPoint()
private val Line.length get() = length()
private val FixtureData.type get() = name
private val Rectangle.width get() = width()
private val Rotation.rate get() = width
