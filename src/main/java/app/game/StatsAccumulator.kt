/*
 * Callback that folds each (x, y) pair into shared Ref totals: the two coordinates are summed
 * separately, the pair is counted once, and one running max and min are kept across x and y
 * together.
 */
package app.game

import kotlin.jvm.internal.Ref

internal class StatsAccumulator(
    private val sumX: Ref.FloatRef,
    private val sumY: Ref.FloatRef,
    private val maxValue: Ref.FloatRef,
    private val minValue: Ref.FloatRef,
    private val count: Ref.IntRef
) : Function2<Float, Float, Unit> {
    override fun invoke(x: Float, y: Float) {
        sumX.element += x
        sumY.element += y
        count.element++
        if (maxValue.element < x) maxValue.element = x
        if (maxValue.element < y) maxValue.element = y
        if (minValue.element > x) minValue.element = x
        if (minValue.element > y) minValue.element = y
    }
}
