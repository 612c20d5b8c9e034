/*
 * Serializable image placement giving a name, position, size and angle, with position and angle
 * stored under short serialized keys.
 */
package com.solderio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PImage(
    val name: String,
    @SerialName("q")
    val x: Double,
    @SerialName("z")
    val y: Double,
    val size: Double,
    @SerialName("o")
    val angle: Double,
)
