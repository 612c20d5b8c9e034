package physics

import kotlinx.serialization.Serializable

@Serializable
data class JointParams(
    val breakParams: JointBreakParams? = null,
    val distance: Double = 0.0,
    val bendingResistance: BendingResistance? = null,
    val springCoef: Double? = null,
    val isTouchable: Boolean = false,
    val isLib: Boolean = false,
    val isFixedDistance: Boolean = false,
    val frictionCoef: Double = 1.0,
    val glue: Glue? = null
) {
    companion object {
        /**
         * Shared all-defaults instance; it is immutable, so vary it through copy().
         */
        val DEFAULT = JointParams()
    }
}
