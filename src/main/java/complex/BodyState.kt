package complex

import physics.Particle
import world.Jacobian
import world.StepContext

/** A body in the complex solve, with the force changes of its last pass (by unknown). */
class BodyState(@JvmField val body: Particle, @JvmField val context: StepContext) {
    @JvmField
    val links = LinkedHashMap<Jacobian, Double>()
}
