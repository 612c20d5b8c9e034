/*
 * The reaction to a JointForce, with the same id, owner, items and magnitude. Its vector is the
 * original's force negated on each call, so it follows later changes to that force.
 */
package physics

import app.serial.support.CloseUtils
import app.util.SupportUtils
import geom.Vector

class VectorJointForceOpposite(val origForce: JointForce) : IdentifiedObject(origForce.id), PhysObject {
    override fun getItems(): List<Any?> = origForce.joint.items
    override fun getOwner(): ItemPair = origForce.joint
    override fun value(): Double = origForce.force.value
    override fun getWeight(): Double = SupportUtils.minValue(this)
    override fun getMaterial(): Vector = CloseUtils.negateVector(origForce.force)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal when the wrapped forces are equal, which JointForce decides by joint alone.
        // hashCode uses the joint to match.
        if (origForce != (other as? VectorJointForceOpposite)?.origForce) return false
        return true
    }

    override fun hashCode(): Int = origForce.joint.hashCode()

    override fun toString(): String = "VectorJointForceOppos(origForce=$origForce)"
}
