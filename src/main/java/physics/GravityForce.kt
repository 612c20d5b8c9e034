/*
 * A body's weight: mass times 9.8 times its fixture style's gravityChangeCoef, or 1.0 when the
 * fixture or style is absent. The force vector is (forceX, forceY).
 */
package physics

import geom.CartesianVector
import geom.Vector

class GravityForce(@JvmField val body: Particle) : IdentifiedObject("gr${body.id}") {
    override fun getMinValue(): Double = forceX
    override fun getMaxValue(): Double = forceY
    override fun value(): Double = weight
    @JvmField
    val weight = body.mass * 9.8 * (body.fixture?.style?.gravityChangeCoef ?: 1.0)
    override fun getMaterial(): Vector = CartesianVector(forceX, forceY)
    @JvmField
    var forceX: Double = 0.0
    /**
     * Declared after weight so it reads the computed weight, starting straight down. Placed above
     * weight, it would read 0.0.
     */
    @JvmField
    var forceY: Double = -weight

    override fun equals(other: Any?): Boolean = other is Bounded && id == other.id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = id!!
}
