/*
 * Adapts a physics chain to ShapeGroup by reading its member solids, merging their shapes into one
 * CompositeShape and basing equality and hash on the first member.
 */
package app.render

import geom.CompositeShape
import geom.Shape
import physics.FixtureData
import physics.Solid

class ChainSource(@JvmField val chain: FixtureData)
    : ShapeGroup {
    override fun getShapes(): List<Solid> {
        return chain.solids
    }

    override fun getShape(): Shape {
        return CompositeShape(chain.solids.map { it.shape })
    }

    /**
     * Sums member ids, so the result ignores member order and wraps on Int overflow.
     */
    override fun stableHash(): Int = chain.members.sumOf { it.id.toInt() }

    /**
     * Uses the same first solid as hashCode, so the two stay consistent; an empty chain makes
     * first() throw.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? ChainSource)?.chain?.solids?.
        first() == chain.solids.first()
    }

    override fun hashCode(): Int {
        return chain.solids.first().hashCode()
    }

    override fun toString(): String {
        return chain.toString()
    }
}

/** The name this file reads a chain's bodies by. */
private val FixtureData.solids: List<Solid> get() = members
