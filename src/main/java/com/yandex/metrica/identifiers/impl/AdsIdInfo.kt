/*
 * Holds provider, advId and limitedAdTracking, each of which may be null.
 */
package com.yandex.metrica.identifiers.impl

internal data class AdsIdInfo(
    val provider: String?,
    val advId: String?,
    val limitedAdTracking: Boolean?
)
