package world

/** The medium an island or a body steps in: the overrides of a fixture group (physics.ConfigOverrides). */
typealias Medium = physics.ConfigOverrides
