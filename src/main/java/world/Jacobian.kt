package world

import physics.ItemPair
import physics.JointConstraint
import physics.Particle
import physics.SegmentBase

/**
 * One scalar unknown of the complex solve: a contact segment's normal force or a joint's force
 * along its line. rowFor(body) is the row through which it accelerates that body (linearX/linearY
 * per unit of force times the inverse mass, angular per unit of force).
 */
class Jacobian private constructor(@JvmField val segment: SegmentBase?, @JvmField val joint: ItemPair?) {
    class Row(@JvmField val linearX: Double, @JvmField val linearY: Double, @JvmField val angular: Double)

    fun bodies(): List<Particle> = if (segment != null) listOf(segment.strand.endA, segment.strand.endB) else joint!!.items

    fun rowFor(body: Particle): Row {
        val constraint: JointConstraint? = if (segment != null) {
            if (body == segment.strand.endA) segment.dynamics.items else segment.dynamics.value
        } else {
            val end = if (joint!!.first.shape == body) joint.first else joint.second
            end?.joint?.link
        }
        if (constraint == null) {
            return Row(0.0, 0.0, 0.0)
        }
        return Row(constraint.cos, constraint.sin, constraint.torqueFactor)
    }

    override fun equals(other: Any?): Boolean = other is Jacobian && other.segment === segment && other.joint === joint

    override fun hashCode(): Int = System.identityHashCode(segment ?: joint)

    companion object {
        @JvmStatic
        fun ofContact(segment: SegmentBase) = Jacobian(segment, null)

        @JvmStatic
        fun ofJoint(joint: ItemPair) = Jacobian(null, joint)
    }
}
