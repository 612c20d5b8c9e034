package physics.event

import aim.AimHelper

/** Counters of the physics step, read by the debug status line (PerfStats). */
class MotionCounters {
    /** Milliseconds per step (the step's stepTime); its slot index also counts the steps, wrapping
     * after 1000 (the step's frameCounter). */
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

    /** Island steps solved by the complex (energy) solver; the step calls them complexRuns. */
    @JvmField
    var complexityTotal = 0L

    /** Island steps solved by the simple iterations alone (the step's simpleRuns); the debug line
     * shows complexityTotal over this. Both are zeroed when the step counter passes 600. */
    @JvmField
    var complexityCount = 0L
}

object MotionStats {
    @JvmField
    val counters = MotionCounters()
}
