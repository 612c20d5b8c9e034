package world

import geom.CartesianVector
import physics.ItemPair
import solver.Solver

/**
 * A joint's force axis: value() is the scalar force it carries along its line (positive pulls the
 * ends together), vector() the free force of its auto-vector mode (on the first end).
 */
open class AxisLimit(@JvmField val joint: ItemPair) {
    fun value(): Double = joint.signedValue

    fun frame(): AxisLimit = this

    fun vector(): CartesianVector = joint.vectorForce?.force ?: geom.Vectors.ZERO

    /** The x part of the force a spring carries (its friction grows with it). */
    fun frictionX(): Double = Math.abs(Solver.forceVector(joint).x)

    fun frictionY(): Double = Math.abs(Solver.forceVector(joint).y)
}
