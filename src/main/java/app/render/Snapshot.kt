/*
 * Mutable record of a time and an optional circle, defaulting to 0 and null.
 */
package app.render

import geom.Circle

data class Snapshot(@JvmField var time: Long = 0L, @JvmField var shape : Circle? = null)
