/*
 * Pairs a nullable status with optional info and errorExplanation, both defaulting to null.
 */
package com.yandex.metrica.identifiers.impl

internal data class AdsIdResult(
    val status: AdsIdStatus?,
    val adsIdInfo: AdsIdInfo? = null,
    val errorExplanation: String? = null
)
