package app.scene

import app.game.MaterialTypes
import app.util2.CoreUtils
import geom.CartesianVector
import geom.Point2
import geom.Shape
import geom.Vectors
import physics.Body
import physics.FixtureData
import physics.FontSpec
import physics.ItemPair
import physics.JointParams
import physics.Particle
import physics.SoftDeform
import physics.Solid

/**
 * Creates the bodies of one level, each with a new id, and joins bodies with joints.
 */
class NodeFactory @JvmOverloads constructor(
    /** The id the next body gets; a factory that adds bodies to a level starts past its ids. */
    @JvmField var counter: Long = 1L
) {

    fun createBody(
        shape: Shape,
        velocity: CartesianVector? = null,
        isStatic: Boolean = false,
        rotation: CoreUtils,
        groupIndex: Double = 0.0,
        materialTypes: FontSpec = MaterialTypes.pineWood,
        kind: SoftDeform? = null,
        fixtureData: FixtureData? = null,
        locked: Boolean = false,
        enabled: Boolean = true
    ): Particle = Particle(
        shape, velocity ?: Vectors.ZERO, groupIndex, materialTypes, rotation, isStatic, counter++,
        Vectors.ZERO, kind, fixtureData, locked, enabled
    )

    /** Joins a at p1 to b at p2. */
    fun addJoint(a: Solid, b: Solid, p1: Point2, p2: Point2, params: JointParams): ItemPair? {
        val toFirst = a.shape.center.vectorTo(p1)
        val toSecond = b.shape.center.vectorTo(p2)
        return connectCouple(a, toFirst.value, toFirst.angle, b, toSecond.value, toSecond.angle, params)
    }

    /** Pins a, at length and angle from its centre, to the fixed point pt. */
    fun addPinJoint(a: Solid, length: Double, angle: Double, pt: Point2, params: JointParams): ItemPair? =
        connectFixed(a, length, angle, pt, params)

    companion object {
        private var lastJointId = 0L

        /**
         * Joins a and b, each end at its length and angle from the body's centre. With either body
         * missing no joint is made.
         */
        @JvmStatic
        fun connectCouple(
            a: Solid?, aLength: Double, aAngle: Double,
            b: Solid?, bLength: Double, bAngle: Double, params: JointParams
        ): ItemPair? {
            if (a == null || b == null) return null
            val pair = ItemPair(
                (++lastJointId).toString(), Body(aLength, aAngle, a.self), Body(bLength, bAngle, b.self), null, params
            )
            a.self.addPair(pair)
            b.self.addPair(pair)
            return pair
        }

        /** Holds a, at length and angle from its centre, at the fixed point. */
        @JvmStatic
        fun connectFixed(a: Solid?, length: Double, angle: Double, point: Point2, params: JointParams): ItemPair? {
            if (a == null) return null
            val pair = ItemPair((++lastJointId).toString(), Body(length, angle, a.self), null, point, params)
            a.self.addPair(pair)
            return pair
        }
    }
}
