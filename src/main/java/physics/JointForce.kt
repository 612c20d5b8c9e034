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
    override val jointItem: ItemPair get() = joint
    override val items: List<Any?>
        get() = joint.items
    override val id: String = joint.id

    override fun hashCode(): Int = joint.hashCode()

    override fun toString(): String = id

    /**
     * Equality and hashCode use only joint, so reassigning force never disturbs hashed
     * collections.
     */
    override fun equals(other: Any?): Boolean = other is JointForce && joint == other.joint

    override val weight: Double
        get() = SupportUtils.minValue(this)
    /**
     * Reads the current force, so it follows any reassignment.
     */
    override val value: Double
        get() = force.value
    override val vector: Vector
        get() = force
}
