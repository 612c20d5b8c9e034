package world

/** One island's step: its time step, the scale its contact rows are set up with, and a per-step cache. */
class StepContext(@JvmField val dt: Double) {
    /** The scale the contact rows' velocities are divided by (JointConstraint.setup); a row's
     * velocity() times this is a speed. */
    @JvmField
    val impulseScale: Double = if (WorldHolder.state.timeScale > 0.0) WorldHolder.state.timeScale else 1.0

    /** Values the solver computes once per step (the contacts' compliances); cleared when the rows
     * are set up again. */
    @JvmField
    val cache = HashMap<Any, Double>()
}
