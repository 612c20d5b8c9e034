package geometry

import geom.Line
import geom.Point2
import geom.Polygon

/**
 * A crossing of an edge of [shape1] with an edge of [shape2] at [point]. The `which` arguments
 * pick the side: 0 for shape1 and its edge, 1 for shape2 and its edge. Edge i of a polygon runs
 * from its vertex i to vertex i + 1, so edge i starts at the corner it shares with edge i - 1.
 */
class EdgeCrossing(
    val edge1: Line,
    val edge2: Line,
    val point: Point2,
    val shape1: Polygon,
    val shape2: Polygon,
) {
    fun edge(which: Int): Line = if (which == 0) edge1 else edge2

    fun edgeIndex(which: Int): Int = edge(which).lineIdx

    fun edgeCount(which: Int): Int = (if (which == 0) shape1 else shape2).vertexCount()

    /** True when this crossing's edge and [other]'s edge on that side are neighbours. */
    fun adjacent(other: EdgeCrossing, which: Int): Boolean {
        val count = edgeCount(which)
        val step = Math.floorMod(other.edgeIndex(which) - edgeIndex(which), count)
        return step == 1 || step == count - 1
    }

    /** True when the two edges on that side face each other (half the polygon apart). */
    fun opposite(other: EdgeCrossing, which: Int): Boolean {
        val count = edgeCount(which)
        return count % 2 == 0 && Math.floorMod(other.edgeIndex(which) - edgeIndex(which), count) == count / 2
    }

    /**
     * Index of the edge that starts at the corner shared by the two (adjacent) edges on that
     * side, which is the later of the two going round the polygon.
     */
    fun sharedVertex(other: EdgeCrossing, which: Int): Int {
        val count = edgeCount(which)
        val first = edgeIndex(which)
        val second = other.edgeIndex(which)
        return if (Math.floorMod(first + 1, count) == second) second else first
    }
}
