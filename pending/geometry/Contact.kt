package geometry

import geom.Point2

/**
 * One contact between two shapes (Helpers.intersect): the direction of the contact normal, how
 * deep the shapes overlap along it, and where.
 */
data class Contact(val angle: Double, val depth: Double, val point: Point2)
