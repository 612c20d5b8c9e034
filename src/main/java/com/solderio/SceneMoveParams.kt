/*
 * Serializable flags saying along which axes a scene may move.
 */
package com.solderio

import kotlinx.serialization.Serializable

@Serializable
data class SceneMoveParams(val isXMovable: Boolean, val isYMovable: Boolean) {
    /**
     * Movable as soon as either axis is.
     */
    val isMovable: Boolean get() = isXMovable || isYMovable
}
