package physics

import app.serial.support.JsonDecoderBase
import app.util.SupportUtils
import geom.Vector

class VectorJointForceOpposite(val origForce: JointForce) : IdentifiedObject(origForce.id), PhysObject {
    override val items: List<Any?>
        get() = origForce.joint.items
    override val jointItem: ItemPair
        get() = origForce.joint
    override val value: Double
        get() = origForce.force.value
    override val weight: Double
        get() = SupportUtils.minValue(this)
    /**
     * Recomputed from origForce.force on each read, so it tracks reassignments of that force.
     */
    override val vector: Vector
        get() = JsonDecoderBase.negateVector(origForce.force)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal when the wrapped forces are equal, which means they share a joint. hashCode uses
        // that joint to stay consistent.
        if (origForce != (other as? VectorJointForceOpposite)?.origForce) return false
        return true
    }

    override fun hashCode(): Int = origForce.joint.hashCode()

    override fun toString(): String = "VectorJointForceOppos(origForce=$origForce)"
}
