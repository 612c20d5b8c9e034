/*
 * A physics event reporting that a solid was removed.
 */
package physics.event

import physics.Solid

data class ObjRemovedEvent(val o: Solid) : PhysicsEvent()
