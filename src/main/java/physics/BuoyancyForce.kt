package physics

import geom.CartesianVector
import geom.Vector
import world.PhysParam

class BuoyancyForce(val body: Particle) : IdentifiedObject("ar${body.number}") {
    override val minValue: Double
        get() = 0.0
    override val maxValue: Double
        get() = value
    /**
     * Recomputed on every read as submerged area × 9.8 × density, e.g. area 2 and density 1 give
     * 19.6.
     */
    override val value: Double
        get() = body.environment.submergedArea(body.shape) * 9.8 * PhysParam.underwaterDensity.value
    override val vector: Vector
        get() = CartesianVector(0.0, value)

    override fun equals(other: Any?): Boolean = other is Bounded<*> && id == other.id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = id!!
}
