/*
 * Holds the running game in activeGame and decides what follows when a level is entered.
 * activeGame is lateinit, so scheduleDelayed and currentLevelState throw until it has been set.
 * enterLevel loads and resets the level and starts the simulation loop, then picks one follow-up.
 * That is a once-only notice for a level changed in a new version, or a sensor start for a
 * non-unit-scale level when the sensor is ready. On replay it is a breaking-joints action, the
 * shake intro or hints for full-sensor levels, or the help prompts. The private helpers at the end
 * forward calls into app.game and app.hint under the names used here.
 */
package com.solderio.global

import app.game.HelpFlow
import app.game.launchLoop
import app.game.MainGameActivityHelper
import app.game.PuzzleAction
import app.game.ResumeAction
import app.game.Analytics
import app.game.ThumbUpAnimation
import app.hint.AnimSpec
import app.hint.AnimatedItem
import app.hint.ButtonWidget
import app.hint.CanvasDrawable
import app.hint.SizeHolder
import app.imagecache.LevelMeta
import app.motion.SimulationState
import app.util.SupportUtils
import com.solderio.LevelInfo
import app.game.TutorialHandler
import app.hint.MenuUtils as HintMenuUtils
import app.hint.TextEffects as HintTextEffects
import app.util2.ErrorLogger as ReportingErrorLogger
import app.util3.Helpers

import com.solderio.R

import android.util.Log

import java.util.Locale

object LevelProgress {
    lateinit var activeGame: MainGameActivityHelper

    /**
     * Forwards to activeGame.runDelayed, so it needs activeGame to be set first.
     */
    @JvmStatic
    fun scheduleDelayed(time: Long, block: () -> Any?) {
        activeGame.runDelayed(time, block)
    }

    /**
     * Null when the activity is destroyed or has no level session; otherwise the loaded level's
     * name.
     */
    @JvmStatic
    fun currentLevelId(game: MainGameActivityHelper): String? =
        (if (game.isDestroyed) null else game.gameStore?.loadedLevelName)

    @JvmStatic
    fun currentLevelState(): LevelSession? =
        activeGame.gameStore

    /**
     * True for a level passed by sensor or by gestures. uploadConfig relies on this so that such
     * levels are saved even when isPassed is false.
     */
    @JvmStatic
    fun hasSpecialPass(levelContext: AppData.LevelContext): Boolean {
        return levelContext.isPassedWithSensor || levelContext.isPassedWithGestures
    }

    /**
     * After the set-up steps, only the first matching case below runs, because each one returns.
     * With isReplay false, nothing past the sensor check is done.
     */
    @JvmStatic
    fun enterLevel(game: LevelHolder, levelId: String, isReplay: Boolean) {
        GameUtils.loadLevelInto(game, levelId, 14)
        val mainGame = game as MainGameActivityHelper
        // The level is shown from now on, not the list.
        mainGame.isTestBuild = false
        mainGame.gameLoop!!.state.start()
        mainGame.gameStore!!.onLevelExit()
        GameUtils.resetGame(mainGame, false)
        // The level's image packs load, and the session and its view start (startTime).
        app.game.GameTickAction(mainGame, 1).invoke()

        // The notice is shown once: the flag is cleared after the panel and button are set, and
        // the return skips every later case, including the sensor start. The button's id 7 has bit
        // 1 set, so it uses 0.7 rather than the 0.0 passed.
        if (mainGame.appData.forLevel(levelId).isChangedInNewVersion) {
            val scene = mainGame.gameStore ?: null
            scene!!.showPanel(
                TextEffects.createPanel(
                    levContext = scene,
                    messageId = R.string.new_version_changed,
                    size = MenuUtils.createSize(packValue = .7),
                    spacing = null,
                    scale = 0.0f,
                    panelWidth = 60
                )
            )
            scene.showButtons(
                LevelSession.createOkButton(
                    y = 0.0f,
                    id = 7,
                    callback = TutorialHandler(scene, 3),
                    levContext = scene
                )
            )
            mainGame.appData.forLevel(levelId).isChangedInNewVersion = false
            return
        }

        // A level that is not unit scale starts the sensor at once when a shake reader exists and
        // the sensor is in use. The return skips all replay handling.
        if (!mainGame.gameStore!!.levelInfo!!.isUnitScale && mainGame.sensorReady) {
            Helpers.startSensor(mainGame, useForcedMode = true, forcePhysicsToggle = false)
            return
        }

        if (isReplay) {
            if (mainGame.gameStore!!.levelInfo!!.isBreakingJoints) {
                currentLevelState()!!.run {
                    // Runs only when there is no saved level. The PuzzleAction is posted 500 ms
                    // later, and nothing else runs.
                    if ((levelInfo ?: null)!!.isBreakingJoints && levelContext.savedLevel == null) {
                        postDelayed(500L, PuzzleAction(this, 22))
                        return
                    }
                }
            } else if (mainGame.gameStore!!.levelInfo!!.sensorAwardFrac == 1.0f) {
                // Levels whose sensorAwardFrac is exactly 1.0 go through the shake flow. When the
                // sensor is already in use, the game is reset and given a fresh reader before
                // startSensor.
                val scene = mainGame.gameStore ?: null
                val game = scene!!.host!!
                if (game.appData.isSensorUsed) {
                    GameUtils.resetGame(game, false)
                    game.sensorLimitRunner = game.startSensorPoll()
                }
                Helpers.startSensor(game, useForcedMode = true, forcePhysicsToggle = false)
                // With the shaker disabled, the forced shake intro is logged and shown. This level
                // is stored as HelpFlow.helpLevelName so that the hint branch below skips it on
                // later visits.
                if (!game.appData.isShakerEnabled) {
                    MainGameActivityHelper.eventLogger!!.logEventWithArgs("shake_intro_forced")
                    HelpFlow.helpLevelName = scene.loadedLevelName
                    scene.showPanel(
                        TextEffects.createPanel(
                            levContext = scene,
                            messageId = R.string.tutorial_shake,
                            size = MenuUtils.createSize(packValue = .67),
                            spacing = MenuUtils.createSpacing(packValue = .8),
                            scale = 0.56F,
                            panelWidth = 48
                        )
                    )
                    scene.hudItems = Helpers.createSensorOverlay(game = game, shouldAdd = true, callback = PuzzleAction(scene, 1))
                } else {
                    val levelRecord = game.appData.forLevel(scene.loadedLevelName!!)
                    // Hints show only on a first visit: no attempts, not passed, and not the level
                    // that last showed the shake intro. For example, attemptsNum 2 gives the plain
                    // shake layout, scheduled at 4000 ms.
                    val shouldShowHints = levelRecord.attemptsNum == 0 && !levelRecord.isPassed && scene.loadedLevelName != HelpFlow.helpLevelName

                    if (!shouldShowHints) {
                        scene.hudItems = Helpers.buildShakeLayout(scene, shouldAdd = true)
                        Helpers.scheduleAll(scene.hudItems, 4000L)
                    } else {
                        // UI controls still present at this point are reported: the message is
                        // logged and playTapSound is called. An error goes out only when the
                        // sessionTime check passes, and sessionTime is reset to now on each
                        // report.
                        scene.uiControls.takeIf { it.isNotEmpty() }?.let {
                            val msg = "showRequiresSensorMsg, not empty messages, ${scene.loadedLevelName}"
                            Log.e("SOLDERIO", msg, null)
                            MainGameActivityHelper.sharedHelper?.playTapSound(true)
                            val eventLogger = MainGameActivityHelper.eventLogger
                            if (eventLogger != null && GraphicsUtils.isExpired(eventLogger.sessionTime, 10000L)) {
                                eventLogger.sessionTime = System.currentTimeMillis()
                                ErrorLogger.logError(msg, null, eventLogger, "phys_error")
                            }
                        }

                        val shouldPresentShakeTutorial = Helpers.createSensorIntro(scene) != null && game.appData.isShakePresented.not()
                        // The delay is 8000 ms when the shake tutorial still has to be shown (a
                        // sensor hint button exists and isShakePresented is false), else 4000 ms.
                        // Both layouts below are scheduled with it.
                        val delayMs = if (shouldPresentShakeTutorial) 8000L else 4000L
                        // More than 4 fresh one-scale levels selects the detailed shake message
                        // with the thumb-up animation. With 4 or fewer, the help label and OK
                        // button are shown instead.
                        val unscaledLevelCount = game.worldList!!.getLevels().count { it.isFresh && it.source.isOneScale }

                        if (unscaledLevelCount > 4) {
                            val spacing = MenuUtils.createSpacing(packValue = .05)
                            // The suffix is added only once the shake intro has been presented,
                            // and it is lowercased with Locale.ROOT. When the sensor is in use, it
                            // is " (" plus the sensor_phones2 text plus ")".
                            val shakeSuffix = if (game.appData.isShakePresented) " (" + GameUtils.getString(if (game.appData.isSensorUsed) R.string.sensor_phones2 else R.string.sensor_phones) + ")" else ""
                            val shakeMessage = GameUtils.resolveString(R.string.tutorial_shake_messag_detailed2) + shakeSuffix.lowercase(Locale.ROOT)

                            val label = TextEffects.createLabelPair(
                                scene,
                                shakeMessage,
                                MenuUtils.createScale(packValue = .5),
                                MenuUtils.createSize(packValue = .5),
                                spacing
                            )
                            scene.showPanel(label)
                            scene.hudItems = Helpers.buildShakeLayout(scene, shouldAdd = true)
                            Helpers.scheduleAll(scene.hudItems, delayMs)
                            HttpFetchKt.launchLoop(ThumbUpAnimation(scene, label, spacing, null))
                            return
                        } else {
                            scene.showPanel(HelpFlow.createHelpLabel(scene))
                            // lastStartMs is set 7000 ms in the past. The button's id 6 has bit 1
                            // clear, so the 0.72 passed is used, unlike id 7 above.
                            scene.lastStartMs = System.currentTimeMillis() - 7000
                            scene.showButtons(
                                LevelSession.createOkButton(
                                    y = 0.72F,
                                    id = 6,
                                    callback = ResumeAction(scene, delayMs, shouldPresentShakeTutorial),
                                    levContext = scene
                                )
                            )
                            // When a sensor toggle button exists, it is appended to the HUD items
                            // after the OK button.
                            Helpers.buildSensorButton(scene)?.let { overlay ->
                                scene.hudItems = scene.hudItems + overlay
                                return
                            }
                        }
                    }
                }
            } else {
                // Replays of levels with neither breaking joints nor a full sensor award only
                // refresh the help prompts.
                HelpFlow.updateHelpPrompts(mainGame.gameStore)
            }
        }
    }
}

// The names this file calls, on the members that hold them.
// Starting the loop queues the pacing loop on the simulation thread; it idles until a run starts
// (Simulator.start), so entering a level steps nothing.
private fun SimulationState.start() {
    // compareAndSet lets only the first call submit the loop, so entering further levels never
    // queues a second copy.
    if (looping.compareAndSet(false, true)) simulator.executor.execute(this)
}
private fun LevelSession.onLevelExit() = beginLevel()
private fun LevelSession.showPanel(panel: CanvasDrawable?) = setUiControls(panel)
private fun LevelSession.showButtons(button: AnimatedItem?) = setHudItems(button)
// The OK button under a message; id is the compiler's mask of the arguments left at their defaults
// (bit 1: the height, 0.7 of the screen; the text is always "OK").
private fun LevelSession.Companion.createOkButton(y: Float, id: Int, callback: (Any?) -> Any?, levContext: LevelSession) =
    HintMenuUtils.createPlainLabel(if (id and 1 != 0) 0.7f else y, R.string.ok, callback, levContext)
private val LevelInfo.isUnitScale get() = SupportUtils.isUnitScale(this)
private val LevelMeta.isOneScale get() = SupportUtils.isOneScale(this)
/**
 * True only when a shake reader exists and the sensor is in use.
 */
private val MainGameActivityHelper.sensorReady get() = shakeSensorReader != null && appData.isSensorUsed
// A fresh sensor reader (new swing trackers) before the sensor starts, as the toolbar's shake button
// makes one (GameStep 7).
private var MainGameActivityHelper.sensorLimitRunner: app.game.SensorController?
    get() = shakeSensorReader
    set(value) { shakeSensorReader = value }
private fun MainGameActivityHelper.startSensorPoll() = createSensorReader()
private fun Helpers.Companion.startSensor(game: MainGameActivityHelper, useForcedMode: Boolean, forcePhysicsToggle: Boolean) =
    updateSensorListener(game, useForcedMode, forcePhysicsToggle)
private fun Helpers.Companion.createSensorOverlay(game: MainGameActivityHelper, shouldAdd: Boolean, callback: () -> Any?) =
    shakeVideoWidgets(game, shouldAdd) { callback() } as List<AnimatedItem>
private fun Helpers.Companion.buildShakeLayout(scene: LevelSession, shouldAdd: Boolean) = sensorWidgets(scene, shouldAdd)
private fun Helpers.Companion.scheduleAll(items: List<Any?>, delayMs: Long) = scheduleListAction(items, delayMs)
private fun Helpers.Companion.createSensorIntro(scene: LevelSession) = sensorHintButton(scene)
private fun Helpers.Companion.buildSensorButton(scene: LevelSession) = sensorToggleButton(scene)
private fun ThumbUpAnimation(scene: LevelSession, label: ButtonWidget, spacing: SizeHolder, unused: Nothing?) = ThumbUpAnimation(scene, label, spacing)

private object HttpFetchKt {
    fun launchLoop(animation: ThumbUpAnimation) = app.game.launchLoop { animation.run() }
}

private object ErrorLogger {
    fun logError(message: String, throwable: Throwable?, analytics: Analytics, event: String) =
        ReportingErrorLogger.report(message, throwable, analytics, event)
}

private object TextEffects {
    fun createPanel(levContext: LevelSession, messageId: Int, size: AnimSpec, spacing: SizeHolder?, scale: Float, panelWidth: Int) =
        HintTextEffects.createPanel(levContext, messageId, size, spacing, scale, panelWidth)
    fun createLabelPair(scene: LevelSession, text: String, x: AnimSpec, y: AnimSpec, spacing: SizeHolder) =
        HintTextEffects.createLabelPair(scene, text, x, y, spacing)
}

private object MenuUtils {
    fun createSize(packValue: Double) = HintMenuUtils.createSize(packValue)
    fun createScale(packValue: Double) = HintMenuUtils.createSize(packValue)
    fun createSpacing(packValue: Double) = HintMenuUtils.createSpacing(packValue)
}
