package aim

/**
 * A ring of [slots] sample totals. [add] adds a sample to the current slot and moves on to the
 * next; the debug line (PerfStats.sumAndReset) sums the slots and zeroes them in place.
 */
class AimHelper(slots: Int) {
    @JvmField
    val values = ArrayList<Long>(slots).apply { repeat(slots) { add(0L) } }

    /** Index of the slot the next sample goes to; it wraps to 0 after the last slot. */
    @JvmField
    var count = 0

    fun add(value: Long) {
        values[count] = values[count] + value
        count = (count + 1) % values.size
    }
}
