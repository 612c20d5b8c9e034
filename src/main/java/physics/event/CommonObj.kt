/*
 * Pairs a particle with a thread segment. Its hash mixes the segment's hash with the particle id's
 * toInt value.
 */
package physics.event

import physics.Particle
import physics.ThreadSegment

data class CommonObj(val obj: Particle, val directForce: ThreadSegment) {
    override fun hashCode(): Int = directForce.hashCode() * 31 + obj.id.toInt()

    override fun toString(): String = "CommonObj(directForce=$directForce, obj=$obj)"
}
