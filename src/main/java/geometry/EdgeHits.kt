package geometry

import geom.Point2

/** The points where a circle meets the polygon edge with the given index (one or two). */
class EdgeHits(val index: Int, val points: List<Point2>)
