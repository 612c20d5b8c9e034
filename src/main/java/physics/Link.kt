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
    override val items: List<Any?>
        get() = state.items
    override val weight: Double
        get() = SupportUtils.minValue(this)
    override val minValue: Double
        get() = cos(angle) * value
    override val maxValue: Double
        get() = sin(angle) * value
    override val value: Double
        get() = abs(state.signedValue)
    /**
     * Keeps the line direction when signedValue is non-negative with reversed false, or negative
     * with reversed true. Otherwise shiftAngle is applied.
     */
    val angle: Double get() = state.line.direction.angle().let {
        if (state.signedValue < 0 == reversed) it else CoreUtils.shiftAngle(it)
    }
    override val vector: Vector
        get() = PolarVector(ofAbs = value, angle = angle)
    override val owner: ItemPair
        get() = throw NullPointerException()

    /**
     * Identity is the pair alone, so hashCode and equals ignore id and reversed.
     */
    override fun hashCode(): Int = state.hashCode()

    override fun toString(): String = id!!

    override fun getJointFor(particle: Particle): JointConstraint = if (particle == state.first.particle) {
        state.first.joint.constraint
    } else state.second?.joint?.constraint ?: throw IllegalArgumentException()

    override fun equals(other: Any?): Boolean = other is Link && state == other.state
}
