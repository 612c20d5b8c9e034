package physics.event

import aim.AimHelper

/** Counters of the physics step, read by the debug status line (PerfStats). */
class MotionCounters {
    /** Milliseconds per step; its slot index also counts the steps, wrapping after 1000. */
    @JvmField
    val frameSamples = AimHelper(1000)

    /** Iterations of each complex (energy) solve. */
    @JvmField
    val moveSamples = AimHelper(100)

    /** Duration of each complex solve, in microseconds. */
    @JvmField
    val tickSamples = AimHelper(100)

    /** 200 for a complex solve that hit the iteration cap, else 0. */
    @JvmField
    val budget = AimHelper(100)

    /** Islands solved by the complex solver. */
    @JvmField
    var complexityTotal = 0L

    /** Islands solved, simple or complex; the debug line shows complexityTotal over this. */
    @JvmField
    var complexityCount = 0L
}

object MotionStats {
    @JvmField
    val counters = MotionCounters()
}
