package events

import physics.Particle

/**
 * The bodies solved last in the current pass of the complex solve (three slots). A contact
 * between two recent bodies was already solved from the other side in this pass.
 */
class RecentBodies(@JvmField val capacity: Int) {
    @JvmField
    var first: Particle? = null

    @JvmField
    var second: Particle? = null

    @JvmField
    var third: Particle? = null

    operator fun contains(body: Particle): Boolean = body == first || body == second || body == third
}
