/*
 * Serializable rectangle with position, size and a range, stored under short keys.
 */
package com.solderio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TargetArea(
    @SerialName("q")
    val x: Double,
    @SerialName("z")
    val y: Double,
    @SerialName("r")
    val width: Double,
    @SerialName("v")
    val height: Double,
    @SerialName("45Dxp")
    val range: Double = 1000.0,
)
