package app.game

import com.google.firebase.database.DataSnapshot as DbNode
import app.game.SummaryEntry as LevelStats
import app.hint.ButtonWidget
import app.hint.MenuUtils
import app.hint.OvalButton as Popup
import app.hint.HintButton as PopupHost
import app.hint.TextEffects
import app.hint.AnimSpec
import app.board.MoveHandler as OverlayItem
import app.runtime.TaskHolder
import com.solderio.MainActivity
import com.solderio.global.AppData
import com.solderio.global.GameUtils
import com.solderio.global.LevelSession
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlin.jvm.internal.Ref
import app.game.MainGameActivityHelper as GameContext
import app.game.SoundManager as SoundPlayer
import app.game.RankResult as ResultAction
import app.game.SensorTracker as ImpactFeedback
import app.game.ShakeTracker as Impact
import app.game.TaskDispatcher as SimulationTask
import app.game.LevelComplete as SimulationCallback

/** DispatchAction's names for the database snapshot's child(path) and getValue(). */
private fun DbNode.at(path: String): DbNode = child(path)

private fun DbNode.read(): Any? = value

/**
 * Branch selects the action. The first and second values are cast per branch, so every
 * construction must pair a branch with payloads of the matching types.
 */
internal class DispatchAction(private val branch: Int, private val first: Any?, private val second: Any?) : () -> Any? {
    constructor(context: GameContext, eventSuffix: String, next: () -> Any?) : this(15, eventSuffix, next)

    constructor(session: LevelSession, helpIndex: Int?, context: GameContext) : this(3, session, helpIndex)

    override fun invoke(): Any? {
        return when (branch) {
            // signOut returns an asynchronous Task, so the continuation runs without waiting for
            // sign-out to complete.
            0 -> {
                val context = first as GameContext
                val options = GoogleSignInOptions.DEFAULT_SIGN_IN
                GoogleSignIn.getClient(context.activity, options).signOut()
                (second as () -> Any?).invoke()
                Unit
            }
            1 -> {
                val session = first as LevelSession
                val host = session
                val page = TaskHolder(host, "joints-help-page.ps")
                // Clears hintPending before the help page starts.
                session.hintPending = false
                val target = second as LevelSession
                page.scheduleAnimation(0, MoveJointsStep(page, session, target, 0))
                Unit
            }
            3 -> {
                val session = first as LevelSession
                GameHelpers.markShown(session, "help")
                session.helpTracker.markDone(second as Int?)
                GameContext.eventLogger.logEvent("help_simul_is_done")
                HelpFlow.finish(session)
                HelpFlow.showNext(session, null, null, 6)
                Unit
            }
            4 -> {
                val session = first as LevelSession
                val result = second as ResultAction
                // The time is shown in minutes, truncated to one decimal. 135 s gives 1350 / 60 =
                // 22.5, which becomes 22 and then 2.2.
                session.uiControls = session.uiControls + listOf(
                    TextEffects.createLabelPair(session, result.title, Layout.x(0.5), Layout.y(0.54), Layout.textHeight(0.07)),
                    TextEffects.createLabelPair(
                        session,
                        if (result.metric == "time") GameUtils.getFormattedString(2131755129, ((session.stats().getTimeSpentSec() * 10 / 60f).toInt() / 10f)) else GameUtils.getFormattedString(2131755128, session.stats().getAttemptsNum().toString()),
                        Layout.x(0.5), Layout.y(0.61), Layout.textHeight(0.04)
                    )
                )
                Unit
            }
            5 -> {
                // The flag only decides which of the two failure events is logged.
                val delayed = (first as Ref.BooleanRef).element
                val session = second as LevelSession
                if (!delayed) {
                    val context = session.gameContext
                    GameContext.eventLogger.logEvent("medals_db_access_failed")
                } else {
                    val context = session.gameContext
                    GameContext.eventLogger.logEvent("medals_db_access_delayed")
                }
                Unit
            }
            6 -> {
                val value = (first as DbNode).read()
                // Proceeds only when the node holds exactly the string "ok". Null or any other
                // value does nothing.
                if ((value as? String) == "ok") {
                    (second as () -> Any?).invoke()
                }
                Unit
            }
            7 -> {
                val node = first as DbNode
                val completeValue = node.at("complete").read()
                // A missing child becomes an empty map. Like and dislike counts become null when
                // they are absent or not integers.
                val complete = completeValue?.let { LevelHelper.toIntKeyMap(it) as Map<Int, Int> } ?: emptyMap()
                val gaveUpValue = node.at("gaveup").read()
                val gaveUp = gaveUpValue?.let { LevelHelper.toIntKeyMap(it) as Map<Int, Int> } ?: emptyMap()
                val timeValue = node.at("time").read()
                val times = timeValue?.let { LevelHelper.toIntKeyMap(it) as Map<Int, Int> } ?: emptyMap()
                val likesValue = node.at("like").read()
                var dislikes: Int? = null
                val likes: Int? = likesValue?.toString()?.toIntOrNull()
                val dislikesValue = node.at("dislike").read()
                if (dislikesValue != null) {
                    val text = dislikesValue.toString()
                    dislikes = text.toIntOrNull()
                }
                val stats = LevelStats(gaveUp, complete, times, likes, dislikes)
                // Stored under the key passed as second, replacing any earlier stats for that key.
                app.game.GameUtils.localeCache.put(second as String, stats)
                Unit
            }
            8 -> {
                val value = (second as DbNode).read()
                // A null or non-map value results in an empty list passed to the callback.
                var levels: Map<*, *>? = if (value != null) value as? Map<*, *> else null
                if (levels == null) {
                    levels = null
                }
                val solutions: Any = if (levels != null) {
                    val list = ArrayList<SavedSolution>()
                    for (entry in levels.values) {
                        val fields = entry as Map<*, *>
                        val objects = fields["objs"] as? List<*>
                        // Entries without an "objs" list are skipped. Attempts and time default to
                        // 0 and version to null when absent, and parseInt throws on non-numeric
                        // text.
                        val solution: SavedSolution? = if (objects != null) {
                            val attemptsValue = fields["attempts"]
                            val attempts = attemptsValue?.toString()?.let { Integer.parseInt(it) } ?: 0
                            var time = 0
                            val timeValue = fields["time"]
                            if (timeValue != null) {
                                time = Integer.parseInt(timeValue.toString())
                            }
                            val versionValue = fields["version"]
                            val version = versionValue?.toString()?.let { Integer.parseInt(it) }
                            SavedSolution(objects, attempts, time, version)
                        } else null
                        if (solution != null) {
                            list.add(solution)
                        }
                    }
                    list
                } else {
                    emptyList<SavedSolution>()
                }
                (first as (Any?) -> Any?).invoke(solutions)
                Unit
            }
            9 -> {
                val context = first as GameContext
                val data: AppData = context.appData()
                // Every config value is stored in its string form.
                val config = (second as DbNode).read() as Map<String, Any>
                val stringConfig = config.mapValues { entry -> entry.value.toString() }
                data.onlineConfig = stringConfig
                // Applied only while levels state is 0, and each value only if it is still unset,
                // so an existing local value is kept.
                if (context.worldList.countFlaggedLevels() == 0) {
                    if (data.expLevelsToIncludeInFirstGroup == null) {
                        data.expLevelsToIncludeInFirstGroup = data.onlineConfig("expLevelsToIncludeInFirstGroup")
                        // Groups are rebuilt after the first-group setting changes.
                        context.worldList.loadLevels(false)
                    }
                    if (data.levelAwardCoef == null) {
                        val coef = data.onlineConfig("levelAwardCoef")
                        data.levelAwardCoef = if (coef != null) coef.toFloatOrNull() else null
                        val catalog = context.worldList
                        // The catalog's coefficient is recomputed after the stored value changes.
                        catalog.awardMultiplier = catalog.computeAwardCoef()
                    }
                }
                Unit
            }
            10 -> {
                val sounds = (first as ImpactFeedback).owner.app.activityHelper
                // Volume is 30% of impact strength, so a strength of 2 plays at 0.6.
                val volume = (second as Impact).peakValue * 0.3f
                sounds.playSound(sounds.moveSoundId, volume)
                Unit
            }
            11 -> {
                val activity = second as MainActivity
                (first as SoundPlayer).load(activity, 2131689481)
            }
            12 -> {
                Layout.showPopup(first as LevelSession, second as Popup)
                Unit
            }
            13 -> {
                val session = first as LevelSession
                session.setUiControls(null)
                LevelSession.showMessage(session, second as String, null, 14)
                Unit
            }
            14 -> {
                Layout.showPopup((first as PopupHost).session, second as Popup)
                Unit
            }
            15 -> {
                GameContext.eventLogger.logEvent("shake_first_video_reject".plus(first as String))
                (second as () -> Any?).invoke()
                Unit
            }
            16 -> {
                TextEffects.spawnRemovable((first as OverlayItem).owner, second as ButtonWidget)
                Unit
            }
            17 -> {
                val session = first as LevelSession
                val simulation = session.gameContext.simulation
                val scheduler = simulation.scheduler
                val task = SimulationTask(simulation, 3)
                val payload = second
                scheduler.schedule(task, SimulationCallback(simulation, session, payload, 4))
                Unit
            }
            else -> Unit
        }
    }
}

// DispatchAction's names for members that stand under other names in the hub, the session,
// HelpFlow and SoundManager.
private val LevelSession.gameContext get() = host
private val GameContext.simulation get() = gameLoop
private fun HelpFlow.finish(session: LevelSession) = resetHelpState(session)
private fun HelpFlow.showNext(session: LevelSession, y: app.hint.AnimSpec?, x: app.hint.AnimSpec?, mask: Int) =
    showHelpButtons(session, y, x, mask)
private fun SoundPlayer.load(activity: com.solderio.MainActivity, resId: Int) = loadSound(activity, resId)

// DispatchAction's layout helpers (MenuUtils).
private object Layout {
    fun x(v: Double) = MenuUtils.createSize(v)
    fun y(v: Double) = MenuUtils.createSizeWithDefault(v)
    fun textHeight(v: Double) = MenuUtils.createSpacing(v)
    fun showPopup(session: LevelSession, popup: Popup) = MenuUtils.updateLabel(session, popup)
}

private val PopupHost.session get() = game
private val OverlayItem.owner get() = session
private fun LevelSession.Companion.showMessage(session: LevelSession, text: String, y: AnimSpec?, mask: Int) =
    session.setUiControls(
        app.hint.TextEffects.createPanelWithX(
            session, text, y ?: MenuUtils.createSize(0.5), MenuUtils.createSpacing(0.333), MenuUtils.createSize(0.5), mask
        )
    )
private fun LevelSession.stats() = levelContext
private fun com.solderio.global.AppData.LevelContext.getTimeSpentSec() = timeSpentSec
private fun com.solderio.global.AppData.LevelContext.getAttemptsNum() = attemptsNum
private val LevelSession.helpTracker get() = progressTracker
private fun TutorialStep.markDone(page: Int?) = setValue(page)

private object GameHelpers {
    /** Records the user message [key] as shown, as HelpFlow.updateHelpPrompts records them. */
    fun markShown(session: LevelSession, key: String) {
        val data = session.host.appData
        data.userMsgIsShownMap = (data.userMsgIsShownMap ?: emptyMap()) + (key to "true")
    }
}

private var LevelSession.hintPending: Boolean
    get() = hintRequested
    set(value) { hintRequested = value }
