/*
 * A physics event reporting a change in contact between two solids.
 */
package physics.event

import physics.Solid

data class TouchChangedEvent(val o1: Solid, val o2: Solid) : PhysicsEvent()
