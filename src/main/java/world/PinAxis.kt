package world

import geom.CartesianVector
import physics.ItemPair

/** The axis of a joint that holds its body at a fixed point: [target] is the force it carries now. */
class PinAxis(joint: ItemPair) : AxisLimit(joint) {
    val target: CartesianVector get() = vector()
}
