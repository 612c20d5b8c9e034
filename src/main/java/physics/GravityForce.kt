package physics

import geom.CartesianVector
import geom.Vector

class GravityForce(val body: Particle) : IdentifiedObject("gr${body.number}") {
    override val minValue: Double
        get() = forceX
    override val maxValue: Double
        get() = forceY
    override val value: Double
        get() = weight
    /**
     * Fixed at construction. Mass 2 with no coefficient gives 19.6.
     */
    private val weight = body.mass * 9.8 * (body.params?.modifiers?.gravityChangeCoef ?: 1.0)
    override val vector: Vector
        get() = CartesianVector(forceX, forceY)
    var forceX: Double = 0.0
    /**
     * Declared after weight because initializers run in order; placed earlier, it would read
     * weight as 0.0.
     */
    var forceY: Double = -weight

    override fun equals(other: Any?): Boolean = other is Bounded<*> && id == other.id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = id!!
}
