/*
 * A physics event reporting two solids colliding at an impact speed.
 */
package physics.event

import physics.Solid

data class CollisionEvent(val o1: Solid, val o2: Solid, val impactSpeed: Double) : PhysicsEvent()
