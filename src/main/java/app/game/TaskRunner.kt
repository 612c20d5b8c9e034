/*
 * Runs one of three sensor and rank actions from a single callable. Each constructor fixes the
 * branch and fills the six slots in its own order, and `invoke` casts them back in that order.
 * Branch 0 passes its refs and two buttons to `RankManager.awardOnce`. Branch 1 detaches the
 * sensor listener and logs a "sensor_test" event built from four float refs and a sample count.
 * Branch 2 turns summed readings into axis biases, shows a calibrated subtitle, installs a new
 * listener and schedules a follow-up task after five seconds.
 */
package app.game

import com.solderio.R
import app.hint.ButtonWidget
import app.hint.TextEffects
import com.solderio.global.GameUtils
import com.solderio.global.LevelSession
import java.io.Serializable
import kotlin.jvm.internal.Ref
import app.game.SensorController as DrawCache
import app.game.MainGameActivityHelper as GameContext
import app.game.ResultAction as SensorTestParams

/**
 * Slot meanings depend on the branch. For example, the sample count sits in `third` for branch 1
 * but in `fourth` for branch 2, so any change must keep each constructor in step with its case.
 */
internal class TaskRunner : () -> Any {
    private val branch: Int
    private val owner: Any?
    private val second: Any?
    private val third: Serializable?
    private val fourth: Serializable?
    private val fifth: Any?
    private val sixth: Any?

    constructor(owner: DrawCache, eventLogger: GameContext, firstValue: Ref.FloatRef, sampleCount: Ref.IntRef, secondValue: Ref.FloatRef, thirdValue: Ref.FloatRef, fourthValue: Ref.FloatRef) {
        // Picks branch 1. The four float refs go to `second`, `fourth`, `fifth` and `sixth`, and
        // the sample count goes to `third`.
        this.branch = 1
        this.owner = owner
        this.second = firstValue
        this.third = sampleCount
        this.fourth = secondValue
        this.fifth = thirdValue
        this.sixth = fourthValue
    }

    constructor(owner: DrawCache, sumX: Ref.FloatRef, sampleCount: Ref.IntRef, sumY: Ref.FloatRef, session: LevelSession, context: GameContext) {
        // Picks branch 2. The session goes into `second` and the context into `sixth`, after the
        // three sums.
        this.branch = 2
        this.owner = owner
        this.third = sumX
        this.fourth = sampleCount
        this.fifth = sumY
        this.second = session
        this.sixth = context
    }

    constructor(owner: Ref.BooleanRef, session: LevelSession, firstRef: Ref.ObjectRef<RankResult?>, secondRef: Ref.ObjectRef<RankResult?>, firstButton: ButtonWidget, secondButton: ButtonWidget) {
        // Picks branch 0, with the boolean ref as the owner.
        this.branch = 0
        this.owner = owner
        this.second = session
        this.third = firstRef
        this.fourth = secondRef
        this.fifth = firstButton
        this.sixth = secondButton
    }

    override fun invoke(): Any {
        val done = Unit
        return when (branch) {
            0 -> {
                RankManager.awardOnce(owner as Ref.BooleanRef, second as LevelSession, third as Ref.ObjectRef<RankResult?>, fourth as Ref.ObjectRef<RankResult?>, fifth as ButtonWidget, sixth as ButtonWidget)
                done
            }

            1 -> {
                (owner as DrawCache).setListener(null)
                val logger = GameContext.eventLogger
                val firstValue = second as Ref.FloatRef
                val sampleCount = third as Ref.IntRef
                val secondValue = fourth as Ref.FloatRef
                val thirdValue = fifth as Ref.FloatRef
                val fourthValue = sixth as Ref.FloatRef
                // The refs themselves are handed to the parameter builder, so it reads their
                // values at the time the event is logged.
                logger.logEventWithParams("sensor_test", SensorTestParams(firstValue, secondValue, thirdValue, fourthValue, sampleCount))
                done
            }

            else -> {
                val cache = owner as DrawCache
                val sumX = (third as Ref.FloatRef).element
                val samples = (fourth as Ref.IntRef).element
                // Averages of the collected readings become the new bias
                cache.axisX.bias = sumX / samples
                cache.axisY.bias = (fifth as Ref.FloatRef).element / samples
                val text = GameUtils.getFormattedString(R.string.sensor_calibrated)
                val outline = TextEffects.outlineColor
                // Shrinks text longer than 40 characters: 50 characters give a factor of 0.8 and a
                // size of 0.0664, while 30 characters stay at 0.083.
                val fit = 40f / text.length
                val textSize = 0.083f * (if (fit > 1f) 1f else fit)
                val session = second as LevelSession
                // Replaces all controls with the subtitle, using mask 22.
                session.setUiControls(TextEffects.createSubtitle(session, text, 0f, textSize, 22))
                // A new progress ref is shared by the new listener and the delayed task, so both
                // see the same value.
                val progress = Ref.FloatRef()
                cache.setListener(TouchBoundsFunction(0, progress, cache))
                val context = sixth as GameContext
                // After 5000 ms, the context runs `ActionTask` with code 7 on the same cache and
                // progress ref.
                context.runDelayed(5000L, ActionTask(cache, progress, context, 7))
                done
            }
        }
    }
}

// The accelerometer's x reading feeds filter and its y reading sensorCache (ElementOptionalFunction,
// TouchBoundsFunction), so the x average is filter's bias and the y average sensorCache's.
private val DrawCache.axisX get() = filter
private val DrawCache.axisY get() = sensorCache
/**
 * The bias is the tracker's baseline under another name. Writing it changes the baseline directly.
 */
private var SensorTracker.bias: Float
    get() = baseline
    set(value) { baseline = value }
private fun Analytics.logEventWithParams(name: String, fillParams: (android.os.Bundle) -> Any?) = logEvent(name, fillParams)
