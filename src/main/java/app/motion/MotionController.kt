/*
 * Paces a physics simulation against wall-clock time. Each throttle call takes up to 100 dt steps
 * while the rate since the previous call stays under a chosen rate, posts step events to the main
 * thread, checks the goal and world rest, and sleeps off any lead. It then logs distance and time
 * in ring windows that set targetSpeed and speedCap for the next call. Both methods cast this to
 * SimulatorMotionController, so they need an instance of that type.
 */
package app.motion

import world.RingBuffer
import com.solderio.PhysplayUserInfo
import com.solderio.global.GraphicsUtils as Timing
import app.game.MainGameActivityHelper as GameContext
import app.motion.SimulationState as SimulatorMotionController
import app.serial.support.JsonDecoderBase
import geom.Shape
import physics.Particle
import physics.ObjectGroup
import app.game.TaskRunner2
import physics.Solid
import com.solderio.global.LevelSession
import geom.Rectangle
import physics.event.MotionStats
import events.StepEvents
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

abstract class MotionController(val owner: GameContext)
{

    @JvmField var distance = 0.0
    @JvmField var count = 0L
    @JvmField var sleepMs = 0L
    @JvmField var sleeping = false
    @JvmField var iterations = 0L
    @JvmField var lastDistance: Double = 0.0
    /**
     * These stay null until the windows fill, and updateRate clears all three; a null limitRate
     * means the computed limit applies.
     */
    @JvmField var minRate : Double? = null
    @JvmField var maxRate : Double? = null
    @JvmField var limitRate : Double? = null
    val C = 0.25
    @JvmField var rateFactor = C
    @JvmField var enabled = true
    val largeObjectPenalty = 0.8
    @JvmField var minSpeed = 0.2
    @JvmField var speedCap = minSpeed
    @JvmField var lastTime = System.currentTimeMillis()
    @JvmField var lastRateTime = System.currentTimeMillis()
    val maxIterations = 50
    /**
     * Each throttle call adds one sample to both windows, its distance and its end time, so the
     * same slot index pairs them.
     */
    val distanceWindow = RingBuffer(maxIterations)
    val timeWindow = RingBuffer(maxIterations)
    @JvmField val rateWindow = RingBuffer(10)
    @JvmField var dt = 0.001
    @JvmField var targetSpeed = minSpeed
    val buffer = StepEvents()
    @JvmField var maxFactor = 1.0

    init {
        "SOLDERIO:" + MotionController::class.java.simpleName
    }

    fun updateRate() {
        val area = (this as SimulatorMotionController).simulator.world.container.lowBound
        // larger containers use a coarser time step
        dt = (if (area > 28000.0) StrictMath.sqrt(3.0) else if (area > 18000.0) StrictMath.sqrt(2.0) else 1.0) * 0.001
        rateFactor = C
        // Example: lowBound 40000 gives dt sqrt(3)·0.001 and limit 0.25·sqrt(4) = 0.5, so minSpeed
        // becomes 0.4 unless maxRate is higher. The value is raised to the old minSpeed and then
        // capped, so the limit wins any conflict.
        val updated = max(computeLimit() * largeObjectPenalty, maxRate ?: 0.0)
            .let { if (it < minSpeed) minSpeed else it }
            .let { if (it > computeLimit()) computeLimit() else it }
        minRate = null
        maxRate = null
        limitRate = null
        minSpeed = updated
    }

    /**
     * The ceiling scales with the square root of lowBound/10000, so lowBound 10000 gives exactly
     * rateFactor.
     */
    fun computeLimit() = rateFactor * sqrt((this as SimulatorMotionController).simulator.world.container.lowBound / 10000)

    @Throws(InterruptedException::class)
    fun throttle()
    {
        val now = System.currentTimeMillis()

        sleeping = false

        // Example: targetSpeed 0.5 and speedCap 0.2 give 0.52, which twice speedCap caps at 0.4;
        // limitRate can only lower the limit, and 0.05 is the floor.
        var rate = targetSpeed + 0.02
        val avgRate = 2 * speedCap
        val limit = computeLimit()
        val userLimit = limitRate ?: limit
        val lowerLimit = min(userLimit, limit)
        if (rate > avgRate) rate = avgRate
        if (rate > lowerLimit) rate = lowerLimit
        if (rate < 0.05) rate = 0.05

        val startCount = count
        // Running above 70% of the limit shortens the slice from 35 ms to 20 ms; for example, rate
        // 0.4 with limit 0.5 gives 0.8.
        val largeRatio = rate / limit > 0.7

        val delay = if (largeRatio) 20L else 35L

        val controller = this as SimulatorMotionController
        val controlledObject = controller.simulator.world.container.objects.firstOrNull {
            ((it as Particle).userData as PhysplayUserInfo?)?.controlObj == true
        }

        // cap # of steps
        for (i in 1..100) {
            val nextD = distance + dt
            val duration = now + delay - lastTime
            // This is the rate the run would have after one more step, measured from the previous
            // call's end to this slice's end; 0.01 ahead of lastDistance over 35 ms gives about
            // 0.286.
            val calcRate = 1000 * (nextD - lastDistance) / duration

            // A step is taken only when it keeps within rate and Timing.isExpired(now, delay) is
            // false; the first failure ends the slice.
            if (calcRate <= rate && !Timing.isExpired(now, delay)) {
                MotionStats.updateData(controller.simulator.world.container, dt, buffer)

                distance += dt
                count += 1

                if (buffer.items.isNotEmpty()) {
                    val events = buffer.items.toList()
                    // The buffer is emptied for the next step once its copy is taken.
                    buffer.items.clear()
                    owner.postOnMain { controller.rangeDetected(events) }
                }

                // stop once the controlled object lies inside the goal region
                val goal = owner.session.goal
                val reached = if (goal != null) {
                    val bounds = (controlledObject as Particle?)?.shape
                    // Containment is checked on the bounding edges, all four within the goal
                    // rectangle; a controlled object without a shape counts as not reached.
                    val inside = if (bounds != null) {
                        val region = goal.region as Rectangle
                        bounds.minX() >= region.minX() && bounds.maxX() <= region.maxX() &&
                            bounds.minY() >= region.minY() && bounds.maxY() <= region.maxY()
                    } else null
                    inside == true
                } else false
                // The level is won: the session's goal check stops the run and shows the
                // level-complete screen (once: it takes the outcome lock).
                if (reached) owner.session.checkGoal()
                if (reached) break
            }
            else break
        }

        // The world is at rest once every group is frozen: the run is over, and short of the goal
        // it failed. The failure outcome's title follows the attempt: 1, 2, then 3 from the third.
        sleeping = controller.simulator.world.container.groups.all { (it as ObjectGroup).frozen }
        if (sleeping && !owner.session.levelEnded) {
            owner.postOnMain(TaskRunner2(controller.simulator, owner.session.levelContext.attemptsNum.coerceIn(1, 3), 2))
        }

        var elapsedMs = System.currentTimeMillis()
        sleepMs = 0L

        // This is how many milliseconds the run is ahead of rate: the time its new distance should
        // take minus the time spent. For example, 0.01 at rate 0.4 needs 25 ms, so after 15 ms the
        // margin is 10.
        val margin = (distance - lastDistance) * 1000 / rate + lastTime - elapsedMs
        if (margin > 0) {
            val minDelay = 0.0
            val timeout1 = (now + delay).toDouble() - System.currentTimeMillis()
            val pause = (if (margin > timeout1) timeout1 else margin)
                .let { if (it < minDelay) minDelay else it }
            sleepMs = pause.toLong()
            Thread.sleep(sleepMs, ((pause - sleepMs) * 1E06).toInt())
        }

        val newSize = (count - startCount).toDouble()
        rateWindow.push(newSize)

        elapsedMs = System.currentTimeMillis()

        // Speeds update only after more than 50 calls, so until then targetSpeed and speedCap keep
        // their starting values.
        val windowsFull = iterations > maxIterations
        if (windowsFull) {
            // scan back through the time window for a sample older than two seconds
            var oldestIndex = 0
            while (true) {
                if (oldestIndex >= maxIterations) {
                    oldestIndex = timeWindow.head
                    break
                }
                // The scan visits slots head-1, head-2 and onward, wrapping modulo 50 (head 3
                // visits 2, 1, 0, 49…), and stops at the first sample older than 2000 ms; if none
                // is that old, slot head is used.
                val ringIndex = (timeWindow.head + maxIterations - oldestIndex - 1) % maxIterations
                if (timeWindow.samples[ringIndex] < elapsedMs - 2000) {
                    oldestIndex = ringIndex
                    break
                }
                oldestIndex++
            }
            // targetSpeed is distance per second since that sample, so 0.8 over 2100 ms is about
            // 0.381; speedCap is the rate over this call alone.
            targetSpeed = (distance - distanceWindow.samples[oldestIndex]) * 1000 / (elapsedMs - timeWindow.samples[oldestIndex])
            speedCap = (distance + 0.0 - lastDistance) * 1000 / (elapsedMs - lastTime)
        }
        distanceWindow.push(distance)
        timeWindow.push(elapsedMs.toDouble())
        lastDistance = distance
        lastTime = elapsedMs
        if (windowsFull) {
            // minRate gathers only within 4000 ms of lastRateTime, while maxFactor keeps the
            // lowest targetSpeed/maxRate ratio.
            if (elapsedMs - lastRateTime < 4000) minRate = min(minRate ?: minSpeed, targetSpeed)
            maxRate = max(maxRate ?: minSpeed, targetSpeed)
            maxFactor = min(targetSpeed / maxRate!!, maxFactor)
        }
        controller.simulator.world.sleeping(sleeping)

        iterations++
    }

    companion object
}

// The pacing loop's names for the simulator's parts: its world is the scheduler holding the
// container, whose snapshot is republished after each slice; the step is JsonDecoderBase.stepWorld.
private val Simulator.world: SimulatorScheduler get() = scheduler

private fun SimulatorScheduler.sleeping(sleeping: Boolean) = refreshSnapshot(sleeping)

private fun MotionStats.updateData(container: physics.ObjectContainer, dt: Double, events: StepEvents) =
    JsonDecoderBase.stepWorld(container, dt, events)

private val GameContext.session get() = gameStore

private fun Shape.minX() = getMinX()
private fun Shape.maxX() = getMaxX()
private fun Shape.minY() = getMinY()
private fun Shape.maxY() = getMaxY()

// The goal area is the level's target body; its shape is the region (LevelSession.checkGoal).
private val LevelSession.goal get() = targetBody
private val Solid.region get() = shape

