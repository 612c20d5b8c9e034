package physics.event

/**
 * What a simulation step reports to the game: a collision, a change of touching bodies, a removed
 * body.
 */
sealed class PhysicsEvent
