package app.game

import geom.Point2

/**
 * A data class, so equality and copy cover all four fields.
 */
data class SizeInfo (
    val centerPt: Point2,
    val libObjHeight: Double,
    val yPadding: Float,
    val halfZWidth: Double,
)
