/*
 * Defines a serializable per-level settings record whose init block range-checks the optional
 * tuning values, so an out-of-range value fails construction with IllegalArgumentException.
 */
package com.solderio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LevelInfo @JvmOverloads constructor(
    @SerialName("e4")
    val targetArea: TargetArea?,
    @SerialName("e5")
    val backgroundId: String? = null,
    @SerialName("e6")
    val award: Float? = null,
    @SerialName("46dxp")
    val sensorAwardFrac: Float? = null,
    @SerialName("47dxp")
    val sensorTime: Float? = null,
    @SerialName("48dxp")
    val sensorLimitCoef: Float? = null,
    @SerialName("e7")
    val groupIdx: Int = 0,
    @SerialName("e8")
    val playButtonPosHeightFrac: Float? = null,
    @SerialName("32Dxp")
    val version: Int = 0,
    val sceneMoveParams: SceneMoveParams? = null,

    val hasGravity: Boolean = true,
    val repeatedAward: Float = 0f,
    val images: List<PImage> = emptyList(),
    val textures: List<String> = emptyList(),
    val jointObjs: List<JointLibObj> = emptyList(),
    @JvmField
    val isUnderWater: Boolean = false,
    val isBreakingJoints: Boolean = false,
    val isVisible: Boolean = true
) {
    init {
        // Each nullable check runs only when the value is present; sensorTime must be strictly
        // positive.
        sensorTime?.let { require(it > 0f) { "$it" } }
        // Ranges are inclusive, so a fraction of 1.0 passes and 1.01 fails.
        sensorAwardFrac?.let { require(it in 0f..1f) { "$it" } }
        sensorLimitCoef?.let { require(it in 0.1f..10f) { "$it" } }
        award?.let { require(it in 0.2f..5f) { "$it" } }
        // repeatedAward is non-null and always checked; its default of 0 passes.
        require(repeatedAward in 0f..1f) { "$repeatedAward" }
    }
}
