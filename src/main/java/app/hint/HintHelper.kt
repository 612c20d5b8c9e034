/*
 * Builds the hint screen's texts and buttons from the session's points, step counts and reward
 * thresholds, and plays a hint by putting the first pieces of the level's solution into the
 * physics container. buildHintMessages and buildHintButtons both use findNextStop and
 * exceedsHintBudget, so the message and whether the hint button appears follow the same point
 * rules. scheduleHint shows the hint and then hands off to HintTimerAction, which clears it and
 * shows it again. Every stage first calls isHintStillValid, so a changed loadTimeMs, a new turn or
 * a minute's delay stops the sequence.
 */
package app.hint

import android.util.Log
import app.game.MainGameActivityHelper
import app.game.SceneSelector as ObjectFilter
import app.game.Payload
import app.game.PinType
import app.game.AdRegistry
import app.game.DispatchAction
import app.game.SoundManager
import app.hint.ButtonFactory.createActionButton
import app.hint.ButtonWidget as TextWidget
import app.hint.MenuUtils.createSize
import app.hint.MenuUtils.createSizeWithDefault
import app.hint.TextEffects.createButton
import app.hint.TextEffects.createSubtitle as createLabel
import app.imagecache.LevelList
import app.motion.Simulator
import app.game.SceneSelector
import app.util.SupportUtils.isUnitScale
import app.util2.CoreUtils.fetchLatestIds
import physics.ObjectContainer
import app.render.JointShape
import app.util2.ErrorLogger.report as logError
import com.solderio.JointLibObj
import com.solderio.LevelLoader
import com.solderio.LoadedLevel
import com.solderio.R
import com.solderio.global.LevelSession
import com.solderio.global.LevelSession.Companion.markDirty
import com.solderio.global.GameUtils.getString as getFormattedString
import com.solderio.global.GraphicsUtils.isElapsedWithin
import com.solderio.global.GraphicsUtils.isExpired
import kotlin.jvm.internal.Ref.IntRef

fun buildHintMessages(
    state: LevelSession,
    redPoints: Int,
    stepNumber: Int,
    levelId: Int,
    rewardThresholds: ArrayList<Int>,
    turnRef: IntRef,
    currentStep: Int
): List<TextWidget> {
    // The branches are tried in order: the locale cases first, then whether currentStep has
    // reached redPoints, then point shortfalls; only the last branch, when no stop is found, sets
    // showPanelButton.
    val pair: Pair<String, String?>
    var showPanelButton = false
    pair = if (state.host.isLocaleSupported() && redPoints == 0) {
        Pair(
            getFormattedString(R.string.hint_introduction),
            getFormattedString(R.string.view_examples_button)
        )
    } else if (state.host.isLocaleSupported() && currentStep >= redPoints && isUnitScale(state.levelInfo)) {
        Pair(
            getFormattedString(R.string.alternative_hint_introduction),
            getFormattedString(R.string.view_examples_button)
        )
    } else if (state.host.isLocaleSupported() && currentStep >= redPoints) {
        Pair(
            getFormattedString(R.string.alternative_hint_introduction),
            getFormattedString(R.string.view_addonly_button)
        )
    } else if (currentStep >= redPoints) {
        Pair(getFormattedString(R.string.alternative_hint_introduction), null)
    } else if (state.points - stepNumber < levelId) {
        Pair(
            getFormattedString(R.string.hint_current_level, stepNumber),
            getFormattedString(R.string.hint_required_points, levelId)
        )
    } else if (exceedsHintBudget(stepNumber, state, rewardThresholds)) {
        Pair(
            getFormattedString(R.string.hint_current_level, stepNumber),
            getFormattedString(R.string.hint_exceed_reward)
        )
    } else {
        val next = findNextStop(stepNumber, state, rewardThresholds)
        if (next != null) {
            Pair(
                getFormattedString(R.string.hint_current_level, stepNumber),
                getFormattedString(R.string.hint_should_receive_more_stars, next)
            )
        } else {
            showPanelButton = true
            Pair(
                getFormattedString(R.string.alternative_hint_not_finished, stepNumber),
                null
            )
        }
    }
    val headline = pair.first
    val details = pair.second

    val texts = mutableListOf<TextWidget>()
    // The headline gets 0.31 when a details line follows and 0.38 otherwise; a headline over 68
    // characters has its 0.06 reduced to 0.06 / 1.2 = 0.05.
    texts.add(
        createLabel(
            state, headline,
            if (details != null) 0.31f else 0.38f,
            0.06f / if (headline.length > 68) 1.2f else 1.0f,
            18
        )
    )
    // The points line, with any controller status appended after ". ", is added only while
    // currentStep is below redPoints.
    createLabel(state, getFormattedString(R.string.hint_number, state.points) +
            (state.hintController?.statusText?.let { ". $it" } ?: ""),
        0.22f, 0.05f, 2)
        .takeIf { currentStep < redPoints }
        ?.let { texts.add(it) }
    details?.let {
        texts.add(createLabel(state, it, 0.38f, 0.04f, 18))
    }
    // The free-hints button needs the final branch above, at least one loaded rewarded ad, and
    // shouldShowAds for the next turn count.
    createButton(state, R.string.get_free_hints, 0.65f, 0.035f, 2)
        .takeIf { showPanelButton && RewardedAds.available.size > 0 && shouldShowAds(state, turnRef.element + 1) }
        ?.let { texts.add(it) }

    return texts
}

fun buildHintButtons(
    redPoints: Int, step: Int, stepNumber: Int, levelId: Int,
    container: LoadedLevel, state: LevelSession, navState: String,
    rewardThresholds: ArrayList<Int>, turnRef: IntRef
): List<AnimatedItem> {
    val gameIdLabel = when (levelId) {
        1 -> R.string.addonly_hint_label
        else -> R.string.hint_label
    }
    // Level 1 uses the add-only label and a null id; every other level passes 130.
    val gameId = if (levelId == 1) null else 130
    val alignment = createSizeWithDefault(0.55)
    val config = HintAction(step, levelId, redPoints, stepNumber, container, state, navState, rewardThresholds, turnRef)
    val buttonSize = createSize(0.5)
    val labelText = getFormattedString(gameIdLabel)

    val playbackOptions = OvalButton(
        labelText, state, alignment.value, buttonSize.value, 0.0416f,
        true, buttonSize.alignment, DefaultLayoutParams.INSTANCE, gameId, true, config
    )
    // The hint button is offered only when levelId is within redPoints, no threshold would be
    // crossed, the budget holds, and the points left after spending step still cover stepNumber;
    // the action button with DispatchAction 13 is returned in both cases.
    return if (levelId <= redPoints && findNextStop(step, state, rewardThresholds) == null &&
        !exceedsHintBudget(step, state, rewardThresholds) && state.points - step >= stepNumber)
    {
        listOf(playbackOptions, createActionButton(state, createSizeWithDefault(0.8), null, null, levelId == 1, gameId,
            DispatchAction(
                13, state, navState
            ), 6))
    } else {
        listOf(createActionButton(state, createSizeWithDefault(0.8), null, null, levelId == 1, gameId,
            DispatchAction(
                13, state, navState
            ), 6))
    }
}

/**
 * Adds the rewards of levels that are not valid to the points, subtracts redPoints, and compares
 * the result with the first threshold above the current points, or with 0 if there is none.
 * Example: 10 points, rewards 3, spend 4 and thresholds [5, 15] give 9 < 15, so the result is
 * true.
 */
fun exceedsHintBudget(redPoints: Int, state: LevelSession, thresholds: ArrayList<Int>): Boolean {
    val levelList = state.host.levelList
    val pointsAfterSpend = state.points + levelList.getUnlockedLevels()
        .filter { level -> !level.isValid }.sumOf { levelList.computeReward(it) } - redPoints
    return pointsAfterSpend < thresholds.firstOrNull { it > state.points } ?: 0
}

/**
 * Ads are left out on level "lev37.ps", when the count passed is 3 or more, and when the app
 * data's flag reads "false".
 */
fun shouldShowAds(state: LevelSession, redPoints: Int): Boolean =
    state.getLoadedLevelName() != "lev37.ps" && redPoints < 3 &&
        state.host.getAppData().adsWhenHint() != "false"

/**
 * Returns the first threshold t in list order with points - redPoints < t <= points, that is, one
 * that spending redPoints would drop below. Example: 12 points minus 5 leaves 7, so threshold 10
 * is returned; null means no threshold would be lost.
 */
fun findNextStop(redPoints: Int, state: LevelSession, thresholds: ArrayList<Int>): Int? =
    thresholds.firstOrNull { threshold ->
        threshold <= state.points && state.points - redPoints + 1 <= threshold
    }

fun scheduleHint(
    state: LevelSession,
    currentStep: Int,
    gameId: Long,
    turnRef: IntRef,
    stepNumber: Int,
    lastTime: Long,
    hintOwner: LoadedLevel
) {
    // The hint is shown at once; HintTimerAction then hides it and shows it again after 300 ms,
    // and receives the DeferredAction built with loader 1 as its callback.
    if (isHintStillValid(state, gameId, turnRef, stepNumber, lastTime)) {
        val container = state.getSimulation().extensionForReset.container
        val callback = DeferredAction(state, currentStep, gameId, turnRef, stepNumber, lastTime, hintOwner, 1)
        runHint(hintOwner, state, container, currentStep)
        state.postDelayed(300, HintTimerAction(state, gameId, turnRef, stepNumber, lastTime, container, currentStep, callback, hintOwner))
    }
}

/**
 * True only while the session's loadTimeMs still equals gameId, the turn counter still equals
 * stepNumber, and isElapsedWithin(60000, lastTime) holds.
 */
fun isHintStillValid(state: LevelSession, gameId: Long, turnRef: IntRef, stepNumber: Int, lastTime: Long): Boolean =
    state.loadTimeMs == gameId && turnRef.element == stepNumber && isElapsedWithin(60000, lastTime)

fun runHint(owner: LoadedLevel, state: LevelSession, container: ObjectContainer, count: Int) {
    stopSimulationForHint(state, container)
    // The sort puts items that are not JointLibObj ahead of joints, because false sorts before
    // true, and sortedWith is stable, so take(count) reveals pieces before the joints that hold
    // them.
    refreshHintObjects(container, owner.entities.items
        .sortedWith(Comparator2(1))
        .take(count), state
    )
    markDirty(state)
}

fun stopSimulationForHint(state: LevelSession, container: ObjectContainer) {
    val simulation = state.getSimulation()
    // A running simulation is logged every time and setMuted(true) is called, but it goes to
    // logError at most once per 10 seconds, because eventLogger.sessionTime is reset on each
    // report.
    if (!simulation.idle) {
        Log.e("SOLDERIO", "simulation is running during hint", null)
        val sharedHelper = MainGameActivityHelper.sharedHelper
        sharedHelper?.setMuted(true)
        val eventLogger = MainGameActivityHelper.eventLogger
        if (eventLogger != null && isExpired(eventLogger.sessionTime, 10000L)) {
            eventLogger.sessionTime = System.currentTimeMillis()
            logError("simulation is running during hint", null, eventLogger, "phys_error")
        }
    }
    // The matching objects are copied into a list before removal, so the container is not changed
    // while its view is still being read; hintObjects is then emptied, so the next refresh starts
    // from nothing.
    val obsolete = container.objectView().filter(ObjectFilter(24)).toList()
    container.removeObjects(obsolete)
    state.hintObjects = emptyList()
}

fun refreshHintObjects(container: ObjectContainer, geometryItems: List<Any?>, state: LevelSession) {
    // Joint items become JointShape entries appended to hintObjects; Payload items go through
    // fetchLatestIds with simulatedSteps and are added to the container.
    state.hintObjects = state.hintObjects.plus(geometryItems
        .filterIsInstance<JointLibObj>()
        .map {
            JointShape(it)
        })
    val latestItems = fetchLatestIds(LevelLoader.jsonConverter, geometryItems.filterIsInstance<Payload>(), state.simulatedSteps)
    latestItems.forEach(container::addObject)
    // Only nail-type joints have their endpoints updated from the simulation's scheduler.
    state.hintObjects.forEach { shape ->
        if (shape.jointObj.type == PinType.nail) {
            shape.updateEndpoints(state.getSimulation().extensionForReset)
        }
    }
}

// Members called here under other names.
/** The rewarded ads that are loaded (this build's ad registry holds none). */
private object RewardedAds {
    val available get() = AdRegistry.loadedAds
}
private val AnimSpec.value get() = size
private val AnimSpec.alignment get() = interpolator
private fun LevelList.getUnlockedLevels() = getLevels().filter { !it.isValid }
private fun LevelSession.getLoadedLevelName() = loadedLevelName
private val Simulator.extensionForReset get() = scheduler
private fun SoundManager.setMuted(muted: Boolean) = playTapSound(muted)
/**
 * Each selector result is cast to Boolean, and a result that is not a Boolean throws
 * ClassCastException.
 */
private fun <T> Sequence<T>.filter(selector: ObjectFilter) = filter { selector(it) as Boolean }

/** The order hints reveal the solution in: the pieces first, then the joints that hold them. */
private class Comparator2(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = (a is JointLibObj).compareTo(b is JointLibObj)
}
