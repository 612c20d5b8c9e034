package world

/**
 * The medium an island steps in: scales of the friction terms (the thread rotation friction of
 * the island, and a body's own thread, vibration and angular friction). The step publishes the
 * island's medium in [current] while it steps that island.
 */
class Medium(
    @JvmField val rotationScale: Double,
    @JvmField val threadScale: Double,
    @JvmField val vibrationScale: Double,
    @JvmField val angularScale: Double
) {
    companion object {
        /** The medium of the island being stepped, or null. */
        @JvmField
        var current: Medium? = null
    }
}
