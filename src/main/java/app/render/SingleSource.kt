/*
 * Adapts one Solid to ShapeGroup as a one-element group. Equality, hash and text all delegate to
 * that solid, and stableHash is its id converted to Int.
 */
package app.render

import geom.Shape
import physics.Solid

class SingleSource(@JvmField val node: Solid) : ShapeGroup {
    /**
     * Built once, so getShapes returns the same list on every call.
     */
    private val list = listOf(node)
    override fun getShapes(): List<Solid> {
        return list
    }

    override fun getShape(): Shape {
        return node.shape
    }

    override fun stableHash(): Int = node.id.toInt()

    override fun equals(other: Any?) = (other as? SingleSource)?.node == node

    override fun hashCode(): Int {
        return node.hashCode()
    }

    override fun toString(): String {
        return node.toString()
    }
}
