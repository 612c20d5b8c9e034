package X1

import physics.Particle
import physics.SegmentBase
import physics.ThreadSegment
import solver.Solver
import world.StepContext

/**
 * The step's report hook: [j0] books the energy that an island's contacts absorbed in this step
 * into their records (the complex solve may give back no more than they hold); [k0] shapes an
 * overloaded soft body after its pressed contacts.
 */
object K_2 {
    @JvmStatic
    fun j0(
        bodies: List<Particle>,
        impulses: Map<ThreadSegment, Double>?,
        speeds: Map<ThreadSegment, Double>,
        context: StepContext,
        energyChanges: Map<Particle, Double>
    ) {
        // Work of the contacts on the overloaded bodies: force times the distance closed in the step.
        for ((segment, speed) in speeds) {
            val force = impulses?.get(segment) ?: segment.normalForce
            Solver.recordOf(segment).total += Math.abs(force * speed * context.impulseScale)
        }
        // Energy a body lost in the step is shared among its contacts.
        for (body in bodies) {
            val change = energyChanges[body] ?: continue
            if (change >= 0.0) {
                continue
            }
            val segments = body.ordered.flatMap { it.segments }
            for (segment in segments) {
                Solver.recordOf(segment).total += -change / segments.size
            }
        }
    }

    /** The body's soft deformation follows its two most pressed contacts (angle and depth). */
    @JvmStatic
    fun k0(body: Particle) {
        val deform = body.softDeform ?: return
        val pressed = body.ordered.flatMap { it.segments }.filter { it.normalForce > 0.0 }
            .sortedByDescending { it.length }
        val deepest: SegmentBase = pressed.firstOrNull() ?: return
        deform.angle = deepest.angle
        deform.depth1 = deepest.length
        deform.depth2 = if (pressed.size > 1) pressed[1].length else 0.0
    }
}
