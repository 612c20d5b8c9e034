package app.render

import geom.CompositeShape
import geom.Shape
import physics.FixtureData
import physics.Solid

class ChainSource(@JvmField val chain: FixtureData)
    : ShapeGroup {
    override fun getShapes(): List<Solid> {
        return chain.members
    }

    override fun getShape(): Shape {
        return CompositeShape(chain.members.map { it.shape })
    }

    /**
     * Sums solid ids. Int addition wraps on overflow, and different chains with equal sums share a
     * value.
     */
    override fun stableHash(): Int = chain.members.sumOf { it.id.toInt() }

    /**
     * Chains are equal when their first solids match; hashCode uses that same solid to stay
     * consistent. Both throw on an empty chain.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? ChainSource)?.chain?.members?.
        first() == chain.members.first()
    }

    override fun hashCode(): Int {
        return chain.members.first().hashCode()
    }

    override fun toString(): String {
        return chain.toString()
    }
}
