package events

import physics.event.PhysicsEvent

/**
 * What the physics steps of one pacing slice report (collisions, touches, removals); the run loop
 * hands a copy to the main thread after each step that added some.
 */
class StepEvents {
    @JvmField
    val items = ArrayList<PhysicsEvent>()
}
