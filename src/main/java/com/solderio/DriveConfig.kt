package com.solderio

import kotlinx.serialization.Serializable

/**
 * Serializable configuration holding points, level entries, the app version and the shake setting.
 */
@Serializable
data class DriveConfig(
    val points: Int,
    val levels: List<LevelConfig>,
    val appVersion: Long,
    val isShakeEnabled: Boolean = false,
)
