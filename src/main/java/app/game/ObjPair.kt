/*
 * Value pair of two solids; equality compares both, in order.
 */
package app.game

import physics.Solid

data class ObjPair(val o1: Solid, val o2: Solid)
