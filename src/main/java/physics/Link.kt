/*
 * A directed view of an ItemPair's signed value. Its magnitude is the absolute value, and its
 * direction is the line's angle, possibly shifted by CoreUtils.shiftAngle. Min and max values are
 * the x and y components, and getOwner always throws.
 */
package physics

import app.util.SupportUtils
import app.util2.CoreUtils
import geom.PolarVector
import geom.Vector
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Link(val state: ItemPair, id: String, val reversed: Boolean) : IdentifiedObject(id),
    JointFactory,
    Container, Attachable2 {
    override fun getItems(): List<Any?> = state.items
    override fun getWeight(): Double = SupportUtils.minValue(this)
    override fun getMinValue(): Double = cos(angle) * value()
    override fun getMaxValue(): Double = sin(angle) * value()
    override fun value(): Double = abs(state.signedValue)
    val angle: Double get() = state.line.direction.angle().let {
        // The angle is unshifted only when the value's negativity matches reversed. For example,
        // signedValue = -5 with reversed = false gives a shifted angle and value 5.
        if (state.signedValue < 0 == reversed) it else CoreUtils.shiftAngle(it)
    }
    override fun getMaterial(): Vector = PolarVector(value(), angle)
    override fun getOwner(): ItemPair = throw NullPointerException()

    override fun hashCode(): Int = state.hashCode()

    override fun toString(): String = id!!

    /**
     * A particle matching the first end gets that end's constraint. Any other particle gets the
     * second end's constraint, and the call throws if the second end or its joint is null.
     */
    override fun getJointFor(particle: Particle): JointConstraint = if (particle == state.first.particle) {
        state.first.joint.constraint
    } else state.second?.joint?.constraint ?: throw IllegalArgumentException()

    override fun equals(other: Any?): Boolean = other is Link && state == other.state
}

// The line direction's angle, a joint end's body and the end's constraint row, as this file
// names them.
private fun Vector.angle() = angle
private val Body.particle get() = shape
private val BodyJoint.constraint get() = link
