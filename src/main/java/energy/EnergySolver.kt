package energy

import app.profile.ProfileInstallCallback
import buffers.ImpulseBuffers
import complex.BodyState
import events.RecentBodies
import geom.CartesianVector
import physics.ItemPair
import physics.JointConstraint
import physics.Particle
import physics.Vector3Offset
import physics.event.MotionCounters
import solver.Solver
import world.Jacobian
import world.PhysParam
import world.PinAxis
import world.StepContext

/**
 * The complex solve: each pass gathers the force changes of all unsolved bodies into the buffers
 * from the same state (contacts' normal forces, joints' scalar or vector forces), and the step
 * applies them together after checking the total energy they give.
 */
object EnergySolver {
    /** Kinetic energy of [body]: linear plus rotational. */
    @JvmStatic
    fun energyOf(body: Particle): Double {
        val velocity = body.velocity
        return (velocity.x * velocity.x + velocity.y * velocity.y) * body.mass / 2 +
            body.angularVelocity * body.angularVelocity * body.inertia / 2
    }

    /** Sets up the contacts' rows for the bodies' velocities and their accelerations for their forces. */
    @JvmStatic
    fun prepare(states: List<BodyState>, context: StepContext, stats: MotionCounters) {
        for (state in states) {
            for (strand in state.body.ordered) {
                for (segment in strand.segments) {
                    segment.propagate(context.impulseScale)
                }
            }
            state.links.clear()
        }
        for (state in states) {
            ProfileInstallCallback.updateProfileWeight(state.body, 1)
        }
        // A fresh solve has not hit the iteration cap.
        stats.budget.add(0L)
    }

    private fun rowAcceleration(row: JointConstraint, acceleration: Vector3Offset, scale: Double): Double =
        (-(acceleration.offsetX * row.cos + acceleration.offsetY * row.sin) +
            row.radius * acceleration.mass * row.cosineFactor) / scale

    /**
     * One pass over [state]'s body: the force change of each of its contacts and joints goes into
     * [buffers] (contacts shared with a body in [recent] were solved from that body). Settling
     * passes take half of each change. The body is solved when no change exceeds the smallest one
     * worth applying.
     */
    @JvmStatic
    fun solve(
        state: BodyState,
        context: StepContext,
        buffers: ImpulseBuffers,
        recent: RecentBodies,
        settling: Boolean,
        passes: Int
    ) {
        val body = state.body
        val share = if (settling) 0.5 else 1.0
        var largest = 0.0
        for (pass in 0 until passes) {
            for (strand in body.ordered) {
                val other = if (strand.endA == body) strand.endB else strand.endA
                if (other in recent) {
                    continue
                }
                for (segment in strand.segments) {
                    val rows = segment.dynamics
                    val closing = rowAcceleration(rows.items, strand.endA.offset, context.impulseScale) +
                        rowAcceleration(rows.value, strand.endB.offset, context.impulseScale)
                    val change = Solver.pointImpulse(segment.upperContact, closing, context) * share
                    buffers.impulses.put(Jacobian.ofContact(segment), change)
                    largest = Math.max(largest, Math.abs(change))
                }
            }
            for (joint in body.pairs) {
                if (joint.autoVector) {
                    // A vector joint is solved from its first end.
                    if (joint.first.shape != body) {
                        continue
                    }
                    val error = Solver.pinError(joint, context)
                    val change = CartesianVector(error.x * share, error.y * share)
                    buffers.pinImpulses.put(PinAxis(joint), change)
                    largest = Math.max(largest, Math.hypot(change.x, change.y))
                } else if (joint.params.springCoef == null) {
                    val change = Solver.jointImpulse(joint, context.dt) * share
                    buffers.impulses.put(Jacobian.ofJoint(joint), change)
                    largest = Math.max(largest, Math.abs(change))
                }
            }
        }
        val weight = body.mass * 9.8
        val smallest = Math.max(PhysParam.forceCalcAbsChangeMin.value, PhysParam.forceCalcRelChangeMin.value * weight)
        body.solved = largest < smallest
    }

    /** Hands each body's state the force changes of the pass that act on it. */
    @JvmStatic
    fun merge(buffers: ImpulseBuffers, states: List<BodyState>) {
        val impulses = buffers.impulses
        for (state in states) {
            state.links.clear()
            for (index in 0 until impulses.size) {
                val jacobian = impulses.keys[index] as Jacobian
                if (state.body in jacobian.bodies()) {
                    state.links[jacobian] = impulses.values[index]
                }
            }
        }
    }

    /** Applies the pass's force changes to the contacts and joints (and so to the accelerations). */
    @JvmStatic
    fun apply(buffers: ImpulseBuffers) {
        val impulses = buffers.impulses
        for (index in 0 until impulses.size) {
            val jacobian = impulses.keys[index] as Jacobian
            val change = impulses.values[index]
            val segment = jacobian.segment
            if (segment != null) {
                segment.addNormalForce(Math.max(segment.normalForce + change, 0.0), true)
            } else {
                val joint: ItemPair = jacobian.joint!!
                Solver.applyJointImpulse(joint, change)
            }
        }
        val pins = buffers.pinImpulses
        for (index in 0 until pins.size) {
            val pin = pins.keys[index] as PinAxis
            Solver.applyVector(pin.joint, pins.values[index] as CartesianVector)
        }
    }
}
