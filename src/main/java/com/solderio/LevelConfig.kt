/*
 * Holds one level's saved progress: its pass flags, attempt and hint counts, and an optional
 * attempts rank.
 */
package com.solderio

import kotlinx.serialization.Serializable

@Serializable
data class LevelConfig(
    val name: String,
    val isPassed: Boolean,
    val isPassedWithSensor: Boolean,
    val attempts: Int = 0,
    val isPassedWithGestures: Boolean = false,
    val hints: Int,
    val attemptsRank: Int? = null,
)
