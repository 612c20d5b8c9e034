/*
 * A force vector acting at a joint, taking its id, owner and items from that ItemPair. Equality
 * and hashing use only the joint, so two forces on one joint compare equal whatever their vectors.
 */
package physics

import app.util.SupportUtils
import geom.CartesianVector
import geom.Point2
import geom.Vector

class JointForce(
    var force: CartesianVector,
    pt: Point2,
    val joint: ItemPair
) : IdentifiedObject(joint.id), PhysObject {
    override fun getOwner(): ItemPair = joint
    override fun getItems(): List<Any?> = joint.items

    override fun hashCode(): Int = joint.hashCode()

    override fun toString(): String = id

    override fun equals(other: Any?): Boolean = other is JointForce && joint == other.joint

    override fun getWeight(): Double = SupportUtils.minValue(this)
    override fun value(): Double = force.value
    override fun getMaterial(): Vector = force
}
