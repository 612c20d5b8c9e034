/*
 * Holds a deformation point, its depth and the deforming force's angle.
 */
package physics

import geom.Point2

data class DeformInfo(val pt: Point2, val depth: Double, val forceAngle: Double)
