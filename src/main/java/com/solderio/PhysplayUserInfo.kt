/*
 * Serializable per-object flags whose constructor checks that the library and control settings
 * agree, and logs any conflict instead of failing.
 */
package com.solderio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import world.LoggerHolder

@Serializable
class PhysplayUserInfo {
    @SerialName("e9")
    var controlObj: Boolean = false

    @SerialName("e10")
    var speed: Double = 0.0

    @SerialName("e11")
    @JvmField
    var inLib: Boolean = false

    @SerialName("e12")
    var enabled: Boolean = true

    @SerialName("e13")
    @JvmField
    var libObjIdx: Int? = null

    @SerialName("isJointInternal")
    var isJointInternal: Boolean = false

    init {
        // Inconsistent combinations are only logged, not rejected.
        try {
            // A control object must not also be in the library.
            if (controlObj && inLib) throw IllegalArgumentException("control obj is in lib")
            // The index only belongs inside the library; for example, libObjIdx = 3 with inLib
            // false is logged.
            if (libObjIdx != null && !inLib) throw IllegalArgumentException("wrong lib obj idx")
        } catch (t: Throwable) {
            LoggerHolder.logger.logError(t.message, t)
        }
    }
}
