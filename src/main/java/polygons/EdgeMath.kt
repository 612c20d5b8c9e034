package polygons

/** Index arithmetic on the edges of a polygon (edge i runs from vertex i to vertex i + 1). */
object EdgeMath {
    /** The edge lying between edges [first] and [second] when one edge separates them, else null. */
    @JvmStatic
    fun edgeBetween(first: Int, second: Int, count: Int): Int? {
        if (Math.floorMod(first + 2, count) == second) {
            return Math.floorMod(first + 1, count)
        }
        if (Math.floorMod(second + 2, count) == first) {
            return Math.floorMod(second + 1, count)
        }
        return null
    }
}
