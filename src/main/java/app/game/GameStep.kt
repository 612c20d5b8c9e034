/*
 * Runs one numbered stage of the game flow when invoked, so the same object can be queued on a
 * timer or passed as a callback with its step fixed at construction. The stages load or reload
 * levels and queue the next StartupTask, add a level's score, cycle the app language, advance to
 * the next playable level, ask for a review or rating, and set up shake controls. Any step outside
 * 0 to 7 falls through to enableShaker. Stage 4 reads and then sets GameUtils' levelChecked and
 * showIntro flags, so its first run differs from later ones.
 */
package app.game

import app.hint.ButtonWidget
import app.hint.MenuUtils
import app.hint.TextEffects
import app.util.SupportUtils
import app.util3.Helpers
import com.solderio.R
import com.solderio.global.GameUtils.loadLevelInto
import com.solderio.global.GameUtils.resetGame
import com.solderio.global.LevelSession
import com.solderio.global.AppData
import app.imagecache.DiskImageCache
import com.solderio.global.LevelProgress.scheduleDelayed

/**
 * Implements () -> Unit so instances can be handed straight to scheduleDelayed, runDelayed and the
 * review callbacks.
 */
class GameStep(val activity: MainGameActivityHelper, val game: LevelSession, val step: Int) : () -> Unit {

    /**
     * Same as the primary constructor with the first two arguments swapped, for callers that pass
     * the session first.
     */
    constructor(game: LevelSession, activity: MainGameActivityHelper, step: Int) : this(activity, game, step)

    override fun invoke() {
        when (step) {
            0 -> {
                val name = game.getLoadedLevelName()
                loadLevelInto(activity, name, 8)
                // Queues StartupTask step 10 after a delay of 700; step 1 below queues step 11
                // after 500.
                scheduleDelayed(700, StartupTask(activity, 10))
            }
            1 -> {
                activity.keepScreenOn(true)
                activity.ready = true
                activity.gameLoop!!.state.rateFactor = 0.6
                loadLevelInto(activity, game.getLoadedLevelName(), 8)
                scheduleDelayed(500, StartupTask(activity, 11))
            }
            2 -> {
                game.points = game.points + activity.worldList!!.getLevelScore(game.getLoadedLevelName())
                activity.worldList!!.updateLevelStates()
            }
            3 -> {
                // Cycle to the next supported language, wrapping around to the first one
                val locales = listOf("en", "ru", "fr", "de", "pt", "es")
                val current = activity.activity.resources.configuration.locale.language
                val currentIndex = locales.indexOf(current)
                val nextIndex = currentIndex + 1
                // With current language fr (index 2) the next is de; es (index 5) has no successor
                // and an unlisted language gives -1, so both land on en through getOrElse.
                val nextLanguage = locales.getOrElse(nextIndex) { locales.first() }
                GameUtils.setAppLocale(activity.activity, nextLanguage)

                val helpText = ButtonWidget(game, nextLanguage, 0.9f, 0.9f, 0.05f)
                val store = activity.gameStore!!
                // The language button is appended to the existing controls rather than replacing
                // them, and the progress tracker is then cleared.
                store.uiControls = store.uiControls + helpText
                activity.gameStore!!.progressTracker.value = null
            }
            4 -> {
                game.hudItems = emptyList()
                game.setUiControls(null)

                // While levelChecked is false the current level is reloaded; once it is true the
                // next level is searched for.
                val loadNextName: String?
                if (GameUtils.levelChecked) {
                    val levels = activity.worldList!!.getLevels()
                    val currentIndex = levels.indexOfFirst { it.name == game.getLoadedLevelName() }
                    if (currentIndex != -1) {
                        // Picks the first level, in list order, whose index exceeds the current
                        // level's position and whose mode is not one-scale; if none matches,
                        // loadNextName stays null and nothing is loaded.
                        val acceptLevel = levels.firstOrNull { it.index > currentIndex && !SupportUtils.isOneScale(it.mode) }
                        loadNextName = acceptLevel?.name
                    } else {
                        loadNextName = null
                    }
                } else {
                    loadNextName = game.getLoadedLevelName()
                }

                if (loadNextName != null) {
                    // While the intro is pending the level loads with 6 and ActionTask step 8
                    // follows; otherwise it loads with 2 and PuzzleAction 19 follows, each after
                    // 1000.
                    if (GameUtils.showIntro) {
                        loadLevelInto(activity, loadNextName, 6)
                        activity.runDelayed(1000, ActionTask(activity, loadNextName, game, 8))
                    } else {
                        loadLevelInto(activity, loadNextName, 2)
                        activity.runDelayed(1000, PuzzleAction(game, 19))
                    }
                }
                // Both flags are set even when no level was loaded, so the next run skips the
                // intro and advances.
                GameUtils.showIntro = false
                GameUtils.levelChecked = true
            }
            5 -> {
                activity.requestReview(PuzzleAction(game, 15))
            }
            6 -> {
                // Passes skip false to showReviewDialog, with PuzzleAction 16 as the done callback
                // and 17 as the fallback.
                Helpers.requestRating(activity, false, PuzzleAction(game, 16), PuzzleAction(game, 17))
            }
            7 -> {
                // With freeze disabled, only one-scale levels get the shake help; any other level
                // is reset and shown the gyro-not-supported message.
                if (Helpers.isFreezeDisabled()) {
                   if (SupportUtils.isOneScale(game.host.worldList!!.findLevelByName(game.getLoadedLevelName()).mode)) {
                       val help = HelpFlow.createHelpLabel(game)
                       game.hudItems = Helpers.buildShakeLayout(game, true)
                       game.setUiControls(help)
                       Helpers.scheduleAll(game.hudItems, 4000)
                       // The help label is swapped by SetItemsAction after 2500, while the shake
                       // widgets are scheduled over 4000.
                       game.postDelayed(2500, SetItemsAction(game, help, 2))
                   } else {
                       resetGame(activity, false)
                       Helpers.showMessage(game, R.string.gyro_not_supported)
                   }
                } else {
                    resetGame(activity, false)
                    // A new sensor reader is created between two resets of the game.
                    activity.shakeSensorReader = activity.createSensorReader()
                    resetGame(activity, false)

                    // With shaking enabled the sensor starts with calibration on and freeze off;
                    // otherwise the how-to panel is shown, an event is logged and the HUD gets the
                    // video widgets with DebugActionTask 0 on close.
                    if (activity.getAppData().isShakerEnabled()) {
                        Helpers.startSensor(activity, true, false)
                        game.hudItems = Helpers.buildShakeLayout(game, true)
                        Helpers.scheduleAll(game.hudItems, 4000)
                        Helpers.showMessage(game, R.string.shake_control_enabled)
                    } else {
                        game.setUiControls(TextEffects.createPanel(game, R.string.how_to_enable_shake, MenuUtils.createSizeWithDefault(0.67), MenuUtils.createSpacing(0.8), 0.56f, 48))
                        // Goes through Analytics.logEventWithArgs with no pairs, so developer
                        // devices send it as test_shake_intro.
                        MainGameActivityHelper.eventLogger.logEventWithArgs("shake_intro")

                        val rateHelpers = Helpers.createRateDialogContent(activity, false, DebugActionTask(0))
                        game.hudItems = rateHelpers
                    }
                }
            }
            else -> {
               // Every step other than 0 to 7, negatives included, enables the shaker.
               Helpers.resetSensorGame(activity, game)
            }
        }

    }
}

// GameStep's names for members that stand under other names in the session, the level list,
// AppData and Helpers.
private fun LevelSession.getLoadedLevelName() = levelName()
private val DiskImageCache.name get() = key
private val DiskImageCache.index get() = maxAge
private val DiskImageCache.mode get() = source
private fun AppData.isShakerEnabled() = isShakerEnabled
private fun Helpers.Companion.requestRating(game: MainGameActivityHelper, skip: Boolean, onDone: () -> Any?, onFallback: () -> Any?) =
    showReviewDialog(game, skip, onDone, onFallback)
private fun Helpers.Companion.buildShakeLayout(session: LevelSession, showToggle: Boolean) = sensorWidgets(session, showToggle)
private fun Helpers.Companion.scheduleAll(items: List<Any?>, delay: Long) = scheduleListAction(items, delay)
private fun Helpers.Companion.startSensor(host: MainGameActivityHelper, calibrate: Boolean, freeze: Boolean) =
    updateSensorListener(host, calibrate, freeze)
/**
 * The cast to List<AnimatedItem> is not checked per element at run time, so a wrong element type
 * fails only where that element is used.
 */
@Suppress("UNCHECKED_CAST")
private fun Helpers.Companion.createRateDialogContent(game: MainGameActivityHelper, forced: Boolean, onClose: () -> Any?) =
    shakeVideoWidgets(game, forced) { onClose() } as List<app.hint.AnimatedItem>
private fun Helpers.Companion.resetSensorGame(host: MainGameActivityHelper, session: LevelSession) = enableShaker(host, session)
