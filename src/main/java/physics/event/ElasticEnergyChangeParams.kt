/*
 * Carries a thread segment's estimated energy change and energy-preservation coefficient.
 */
package physics.event

import physics.ThreadSegment

data class ElasticEnergyChangeParams(val force: ThreadSegment, val estChange: Double, val enerPreservCoef: Double)
