/*
 * Immutable data class holding a center point with three size values.
 */
package app.game

import geom.Point2

data class SizeInfo (
    @JvmField
    val centerPt: Point2,
    @JvmField
    val libObjHeight: Double,
    @JvmField
    val yPadding: Float,
    @JvmField
    val halfZWidth: Double,
)
