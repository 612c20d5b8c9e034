/*
 * Holds an Ordering together with a time and an isActual flag.
 */
package app.render

data class StickyOrdering(var ordering: Ordering, var time: Long, var isActual: Boolean)
