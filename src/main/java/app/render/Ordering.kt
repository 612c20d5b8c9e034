/*
 * Value pairing two Identifiable objects as bottom and top, with a weight.
 */
package app.render

data class Ordering(val bottomObj: Identifiable, val topObj: Identifiable, val weight: Double)
