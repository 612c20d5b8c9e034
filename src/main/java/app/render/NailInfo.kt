/*
 * Immutable value pairing a point and a width with its solid.
 */
package app.render

import geom.Point2
import physics.Solid

data class NailInfo(val pt: Point2, val zWidthReal: Double, val o: Solid)
