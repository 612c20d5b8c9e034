/*
 * Mode 0 feeds two readings into a SensorController and, while the simulator is not idle, turns
 * both sensors into the container's extentB; other modes do nothing.
 */
package app.game

class ElementOptionalFunction(
    private val receiver: Any,
    val mode: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Mode 0 takes two numeric sensor readings (the accelerometer listener). The other kind R8 had
     * merged in here was a kotlinx.serialization piece; it is in leftout/.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (mode) {
        0 -> {
            val a = (p1 as Number).toFloat()
            val b = (p2 as Number).toFloat()
            val controller = receiver as SensorController
            controller.filter.update(a)
            controller.sensorCache.update(-b)
            val simulator = controller.app.simulator
            if (!simulator.idle) {
                val container = simulator.scheduler.container
                val sensorA = controller.sensorCache
                val strengthA = sensorA.computeStrength()
                val historyA = sensorA.history[sensorA.owner.accumulatedDelta]
                val swingA = sensorA.currentSwing
                val activeA = swingA != null && swingA.reversed
                // A reversed swing zeroes the value; strength 2 with history entry 0.5 gives 1, or
                // 0 when reversed.
                val valA = strengthA * if (activeA) 0.0f else historyA
                val filter = controller.filter
                val strengthB = filter.computeStrength()
                val historyB = filter.history[filter.owner.accumulatedDelta]
                val swingB = filter.currentSwing
                val activeB = swingB != null && swingB.reversed
                val valB = strengthB * if (activeB) 0.0f else historyB
                // x comes from sensorCache, which was fed the negated second reading, and y comes
                // from filter, which was fed the first.
                container.extentB.x = valA
                container.extentB.y = valB
            }
            val sensor = controller.sensorCache
            if (sensor.currentSwing != null) {
                // While sensorCache has a swing the count advances and wraps below history.size;
                // with size 4, a count of 3 becomes 0.
                controller.pendingCount++
                controller.pendingCount %= sensor.history.size
            }
            Unit
        }
        else -> Unit
    }
}

/**
 * simulator is the helper's gameLoop.
 */
private val MainGameActivityHelper.simulator get() = gameLoop
/**
 * A SensorController's accumulatedDelta reads its pendingCount, the count advanced at the end of
 * mode 0.
 */
private val SensorController.accumulatedDelta get() = pendingCount
