package com.solderio.global

import app.game.HelpFlow
import app.game.launchLoop
import app.game.MainGameActivityHelper
import app.game.PuzzleAction
import app.game.ResumeAction
import app.game.ThumbUpAnimation
import app.game.TutorialHandler
import app.hint.AnimatedItem
import app.hint.MenuUtils
import app.hint.TextEffects
import app.util.SupportUtils
import app.util2.ErrorLogger
import app.util3.Helpers

import com.solderio.R

import android.util.Log

import java.util.Locale

/**
 * activeGame must be assigned before scheduleDelayed or currentLevelState is called. Otherwise
 * lateinit access throws.
 */
object LevelProgress {
    lateinit var activeGame: MainGameActivityHelper

    @JvmStatic
    fun scheduleDelayed(time: Long, block: () -> Any?) {
        activeGame.runDelayed(time, block)
    }

    /**
     * Returns null once the activity is destroyed, so no level name is read from a dead activity.
     */
    @JvmStatic
    fun currentLevelId(game: MainGameActivityHelper): String? =
        (if (game.isDestroyed) null else game.gameStore?.loadedLevelName)

    @JvmStatic
    fun currentLevelState(): LevelSession? =
        activeGame.gameStore

    @JvmStatic
    fun hasSpecialPass(levelContext: AppData.LevelContext): Boolean {
        return levelContext.isPassedWithSensor || levelContext.isPassedWithGestures
    }

    /**
     * Order is: load the level, start the loop, clear the previous level state, reset. After that
     * at most one intro path runs, and each returns early.
     */
    @JvmStatic
    fun enterLevel(game: LevelHolder, levelId: String, isReplay: Boolean) {
        GameUtils.loadLevelInto(game, levelId, 14)
        val mainGame = game as MainGameActivityHelper
        // The level is shown from now on, not the list.
        mainGame.isTestBuild = false
        mainGame.gameLoop!!.start()
        mainGame.gameStore!!.beginLevel()
        GameUtils.resetGame(mainGame, false)

        // The changed-level notice shows once, because the flag is cleared here and nothing else
        // runs on this entry.
        if (mainGame.appData.forLevel(levelId).isChangedInNewVersion) {
            val scene = mainGame.gameStore ?: null
            scene!!.setUiControls(
                TextEffects.createPanel(
                    scene,
                    R.string.new_version_changed,
                    MenuUtils.createSize(.7),
                    null,
                    0.0f,
                    60
                )
            )
            scene.setHudItems(
                MenuUtils.createPlainLabel(
                    0.0f,
                    7,
                    TutorialHandler(scene, 3),
                    scene
                )
            )
            mainGame.appData.forLevel(levelId).isChangedInNewVersion = false
            return
        }

        // A non-unit-scale level with the sensor ready just starts the sensor and skips the replay
        // intros.
        if (!SupportUtils.isUnitScale(mainGame.gameStore!!.levelInfo!!) && mainGame.shakeSensorReader != null && mainGame.appData.isSensorUsed) {
            Helpers.updateSensorListener(mainGame, true, false)
            return
        }

        if (isReplay) {
            if (mainGame.gameStore!!.levelInfo!!.isBreakingJoints) {
                currentLevelState()!!.run {
                    // Reads the store through activeGame, not game. Action 22 is posted after 500
                    // ms only when no saved level exists.
                    if ((levelInfo ?: null)!!.isBreakingJoints && levelContext.savedLevel == null) {
                        postDelayed(500L, PuzzleAction(this, 22))
                        return
                    }
                }
            } else if (mainGame.gameStore!!.levelInfo!!.sensorAwardFrac == 1.0f) {
                val scene = mainGame.gameStore ?: null
                val game = scene!!.host!!
                if (game.appData.isSensorUsed) {
                    GameUtils.resetGame(game, false)
                }
                Helpers.updateSensorListener(game, true, false)
                // With the shaker disabled, the shake tutorial is forced. Recording helpLevelName
                // makes shouldShowHints false for this level on later entries.
                if (!game.appData.isShakerEnabled) {
                    MainGameActivityHelper.eventLogger!!.logEventWithArgs("shake_intro_forced")
                    HelpFlow.helpLevelName = scene.loadedLevelName
                    scene.setUiControls(
                        TextEffects.createPanel(
                            scene,
                            R.string.tutorial_shake,
                            MenuUtils.createSize(.67),
                            MenuUtils.createSpacing(.8),
                            0.56F,
                            48
                        )
                    )
                    scene.hudItems = Helpers.shakeVideoWidgets(game, true) { PuzzleAction(scene, 1)() } as List<AnimatedItem>
                } else {
                    val levelRecord = game.appData.forLevel(scene.loadedLevelName!!)
                    // Hints appear only on a first, unpassed attempt at a level that is not the
                    // one the tutorial was last shown for.
                    val shouldShowHints = levelRecord.attemptsNum == 0 && !levelRecord.isPassed && scene.loadedLevelName != HelpFlow.helpLevelName

                    if (!shouldShowHints) {
                        scene.hudItems = Helpers.sensorWidgets(scene, true)
                        Helpers.scheduleListAction(scene.hudItems, 4000L)
                    } else {
                        // Controls should be empty here. A remote error is sent at most once per
                        // 10000 ms, throttled by sessionTime.
                        scene.uiControls.takeIf { it.isNotEmpty() }?.let {
                            val msg = "showRequiresSensorMsg, not empty messages, ${scene.loadedLevelName}"
                            Log.e("SOLDERIO", msg, null)
                            MainGameActivityHelper.sharedHelper?.playTapSound(true)
                            val eventLogger = MainGameActivityHelper.eventLogger
                            if (eventLogger != null && GraphicsUtils.isExpired(eventLogger.sessionTime, 10000L)) {
                                eventLogger.sessionTime = System.currentTimeMillis()
                                ErrorLogger.report(msg, null, eventLogger, "phys_error")
                            }
                        }

                        val shouldPresentShakeTutorial = Helpers.sensorHintButton(scene) != null && game.appData.isShakePresented.not()
                        // The delay is 8000 ms while the shake tutorial is still pending,
                        // otherwise 4000 ms.
                        val delayMs = if (shouldPresentShakeTutorial) 8000L else 4000L
                        val unscaledLevelCount = game.worldList!!.getLevels().count { it.isFresh && SupportUtils.isOneScale(it.source) }

                        // The detailed label is used only when more than 4 fresh one-scale levels
                        // remain. With exactly 4, the help label and OK button are shown.
                        if (unscaledLevelCount > 4) {
                            val spacing = MenuUtils.createSpacing(.05)
                            // The suffix is added only after the shake tutorial has been
                            // presented. It is lowercased with Locale.ROOT so the result does not
                            // depend on the device locale.
                            val shakeSuffix = if (game.appData.isShakePresented) " (" + GameUtils.getString(if (game.appData.isSensorUsed) R.string.sensor_phones2 else R.string.sensor_phones) + ")" else ""
                            val shakeMessage = GameUtils.getString(R.string.tutorial_shake_messag_detailed2) + shakeSuffix.lowercase(Locale.ROOT)

                            val label = TextEffects.createLabelPair(
                                scene,
                                shakeMessage,
                                MenuUtils.createSize(.5),
                                MenuUtils.createSize(.5),
                                spacing
                            )
                            scene.setUiControls(label)
                            scene.hudItems = Helpers.sensorWidgets(scene, true)
                            Helpers.scheduleListAction(scene.hudItems, delayMs)
                            launchLoop { ThumbUpAnimation(scene, label, spacing).run() }
                            return
                        } else {
                            scene.setUiControls(HelpFlow.createHelpLabel(scene))
                            scene.lastStartMs = System.currentTimeMillis() - 7000
                            scene.setHudItems(
                                MenuUtils.createPlainLabel(
                                    0.72F,
                                    6,
                                    ResumeAction(scene, delayMs, shouldPresentShakeTutorial),
                                    scene
                                )
                            )
                            Helpers.sensorToggleButton(scene)?.let { overlay ->
                                scene.hudItems = scene.hudItems + overlay
                                return
                            }
                        }
                    }
                }
            } else {
                HelpFlow.updateHelpPrompts(mainGame.gameStore)
            }
        }
    }
}
