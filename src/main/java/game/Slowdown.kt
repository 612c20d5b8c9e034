package game

/**
 * When the slow-motion tint started (drawFrame tints the frame green for 800 ms after it); null
 * while no slowdown is on.
 */
object Slowdown {
    @JvmField
    var startTime: Long? = null

    @JvmStatic
    fun startedAt(): Long? = startTime
}
