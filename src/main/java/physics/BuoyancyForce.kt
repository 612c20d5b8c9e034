/*
 * An upward force on a body equal to its submerged area times 9.8 times the underwater density
 * parameter, with a range from zero to that value.
 */
package physics

import geom.CartesianVector
import geom.Vector
import world.PhysParam

class BuoyancyForce(@JvmField val body: Particle) : IdentifiedObject("ar${body.id}") {
    override fun getMinValue(): Double = 0.0
    override fun getMaxValue(): Double = value()
    override fun value(): Double = body.environment.submergedArea(body.shape) * 9.8 * PhysParam.underwaterDensity.value
    override fun getMaterial(): Vector = CartesianVector(0.0, value())

    /**
     * Matches any Bounded with the same id, and hashCode also uses only the id.
     */
    override fun equals(other: Any?): Boolean = other is Bounded && id == other.id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = id!!
}
