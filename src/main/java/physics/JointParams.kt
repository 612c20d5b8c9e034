/*
 * Holds a joint's settings: break and bending parameters, rest distance, optional spring
 * coefficient, flags, friction and glue, each with a default, and DEFAULT is built from all the
 * defaults. Serialization goes through JointParamsSerializer via the bitmask constructor. For
 * example, seen = 130 (bits 2 and 128) keeps only the decoded distance and frictionCoef and
 * defaults the rest.
 */
package physics

import kotlinx.serialization.Serializable

@Serializable(with = JointParamsSerializer::class)
data class JointParams(
    @JvmField val breakParams: JointBreakParams? = null,
    @JvmField val distance: Double = 0.0,
    @JvmField val bendingResistance: BendingResistance? = null,
    @JvmField val springCoef: Double? = null,
    @JvmField val isTouchable: Boolean = false,
    @JvmField val isLib: Boolean = false,
    @JvmField val isFixedDistance: Boolean = false,
    @JvmField val frictionCoef: Double = 1.0,
    @JvmField val glue: Glue? = null
) {
    /**
     * Used by JointParamsSerializer: bit i of seen says whether element i was decoded; an absent
     * element takes its default.
     */
    constructor(
        seen: Int, breakParams: JointBreakParams?, distance: Double, bendingResistance: BendingResistance?,
        springCoef: Double?, isTouchable: Boolean, isLib: Boolean, isFixedDistance: Boolean,
        frictionCoef: Double, glue: Glue?
    ) : this(
        if (seen and 1 == 0) null else breakParams,
        if (seen and 2 == 0) 0.0 else distance,
        if (seen and 4 == 0) null else bendingResistance,
        if (seen and 8 == 0) null else springCoef,
        if (seen and 16 == 0) false else isTouchable,
        if (seen and 32 == 0) false else isLib,
        if (seen and 64 == 0) false else isFixedDistance,
        if (seen and 128 == 0) 1.0 else frictionCoef,
        if (seen and 256 == 0) null else glue
    )

    companion object {
        @JvmField
        val DEFAULT = JointParams()
    }
}
