/*
 * Runs the in-game help for the level lev37.ps. startHelp reloads the level, clears the page kept
 * in the session's help state and calls advanceHelpPage. Each advanceHelpPage call steps the page
 * and sets that page up: a demo replay, a checked simulation of three placed pieces, a jump to the
 * joints level, or a body update. Most pages end in showHelpButtons, whose button runs a
 * HelpAction. Alongside this, updateHelpPrompts builds the early-attempt HUD prompts and shows at
 * most one help message per call, and updateFirstLevelHint follows pending moves. State shared
 * across calls lives in the help state, the shared text fade-in time, lastHintTime and runDone.
 */
package app.game

import com.solderio.R
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import physics.Solid as WorldBody
import com.solderio.AppFlags
import com.solderio.PhysplayUserInfo
import com.solderio.global.GameUtils
import com.solderio.global.GraphicsUtils
import com.solderio.global.IconResource
import com.solderio.global.LevelSession
import com.solderio.global.AppData
import app.hint.AnimatedItem
import app.hint.CanvasDrawable
import com.solderio.global.VPos
import app.util2.CoreUtils
import app.runtime.TaskHolder as DemoPlayer
import com.solderio.PhysplayUserInfo as Piece
import app.game.SuccessForwarder as SuccessListener
import app.game.ValueCallback as ResultAdapter
import app.game.SetupCheckAction as SolutionCallback
import app.game.MusicPlayer as SolutionLoader
import com.google.firebase.database.FirebaseDatabase
import app.util2.ErrorLogger as ErrorLog
import app.game.TutorialHandler as HelpAction
import app.game.DispatchAction as HelpStep
import app.game.BundleFiller as SessionParams
import app.game.StatsAccumulator as MotionListener
import app.game.TaskRunner as MotionCheck
import app.game.DeferredAction as DemoCallback
import app.events.EventFilter as BodyQuery
import app.game.ResultCallback as BodyFilterAction
import app.game.TaskDispatcher as BodyAction
import app.util.SupportUtils
import app.hint.MenuUtils
import app.hint.AnimatedItem as Control
import app.hint.DefaultLayoutParams
import app.hint.AnimSpec as Dimension
import app.hint.OvalButton
import app.hint.CanvasDrawable as Overlay
import app.hint.SizeHolder
import app.hint.TimedTextDrawable
import java.util.Collections
import java.util.LinkedHashMap
import app.game.IndexedCallback as UserMessage

/** The error reports' shared throttle time (Analytics.sessionTime), under the name this file uses. */
private var Analytics.lastErrorTime: Long
    get() = sessionTime
    set(value) { sessionTime = value }

/**
 * The state sits in plain fields of one object, so every session in the process shares
 * lastHintTime and runDone.
 */
object HelpFlow {
    /**
     * Time the first-level hint was first shown, from System.currentTimeMillis. 0 means the hint
     * has not been shown yet.
     */
    @JvmField
    var lastHintTime: Long = 0

    @JvmField
    var helpLevelName: String? = null

    /** The help's own run (page 2, by its start time) and the help step that its outcome runs. */
    private var runDone: Pair<Long, () -> Any?>? = null

    /**
     * Starts the help's run with the placed pieces; its outcome, a win included, runs [step] (the
     * help's next page) in place of the level's outcome screens.
     */
    @JvmStatic
    fun startHelpRun(p: LevelSession, step: () -> Any?) {
        p.startRun()
        // The start time is read after startRun, so the pair holds the value as it stands once the
        // run has begun. takeRunDone clears runDone on every call, whether the start time matches
        // or not, because its also runs on the nullable result of the chain.
        runDone = p.sceneStartTime to step
    }

    /** The help step waiting for this run's outcome, if the run is the help's; it is handed out once. */
    @JvmStatic
    fun takeRunDone(p: LevelSession): (() -> Any?)? =
        runDone?.takeIf { it.first == p.sceneStartTime }?.second.also { runDone = null }

    /**
     * Draws the helper arrow centred on the label's centre, turned by settings.angle (radians)
     * plus a quarter turn. It draws nothing when the angle is null. The pre-operations act on the
     * bitmap first: the half-size shift puts the bitmap's middle on the origin, the rotation turns
     * it about that middle, and then the scale and the move to (centerX, centerY) apply. Example:
     * an angle of 0 gives a 90° turn.
     */
    @JvmStatic
    fun drawHelperBitmap(l: LabelLayout) {
        val settings = l.settings
        val helperAngle = settings.angle ?: return
        val helperAngleDouble = helperAngle.toDouble()

        val gameContext = l.level.game
        val bitmap = gameContext.loadBitmap(IconResource.HELPER_ARROW, true)
        val matrix = Matrix()
        val x = l.centerX
        val y = l.centerY
        val point = VPos(x, y)
        GraphicsUtils.setTranslation(matrix, point)
        val iconSize = l.iconSize
        val height = bitmap.height
        GraphicsUtils.scaleUniform(matrix, iconSize, height)
        val degrees = CoreUtils.radiansToDegrees(helperAngleDouble).toFloat()
        matrix.preRotate(90f + degrees)
        val translateX = -bitmap.width.toFloat() / 2f
        val translateY = -bitmap.height.toFloat() / 2f
        matrix.preTranslate(translateX, translateY)
        // The paint is shared, so reset drops whatever an earlier user left set before the
        // alignment and anti-aliasing are chosen.
        val paint = GraphicsUtils.sharedPaint
        paint.reset()
        paint.textAlign = Paint.Align.LEFT
        paint.isAntiAlias = true
        val canvas = l.canvas
        canvas.drawBitmap(bitmap, matrix, paint)
    }

    /**
     * Builds the help button at y 0 with the given x and size. animateHelp calls this on every
     * frame of its slide with new values.
     */
    @JvmStatic
    fun createHelpButton(p: LevelSession, x: Float, size: Float): OvalButton {
        val label = GameUtils.getString(R.string.help_button)
        return OvalButton(label, p, x, 0f, size, false, null, null, null, false, HelpAction(p, 0))
    }

    @JvmStatic
    fun createHelpLabel(p: LevelSession): TimedTextDrawable {
        // Counts pieces only when the tutorial is on. A piece counts when it was placed from the
        // library and has a library slot.
        var selectedCount = 0
        val prompt = GameUtils.getString(R.string.help_prompt)
        val game = p.game
        val suffix = if (game.isTutorialEnabled()) {
            for (item in game.levelData.pieces()) {
                val piece = item as Piece
                if (piece.selected && SupportUtils.isPlayable(piece.type)) {
                    selectedCount++
                }
            }
            // With no pieces or one piece counted, the suffix is added. With two or more, or with
            // the tutorial off, the prompt stands alone.
            if (selectedCount < 2) GameUtils.getString(R.string.help_prompt_suffix) else ""
        } else {
            ""
        }
        val text = prompt + suffix
        val x = AnimSpec.x(0.6)
        val size = AnimSpec.size(0.6)
        return TextEffects.createText(p, text, x, size)
    }

    @JvmStatic
    fun startHelp(p: LevelSession) {
        // eventLogger must be set here, as the !! throws otherwise. The error path below also
        // copes with a null logger.
        val analytics = MainGameActivityHelper.eventLogger!!
        analytics.logEventWithParams("help_started", SessionParams(analytics, 4))

        LevelHelper.updateUserState(p, "help")

        // On any level other than lev37.ps, the method logs an error, plays a tap sound and may
        // send a report, but the help still goes on.
        if (p.levelName() != "lev37.ps") {
            Log.e("SOLDERIO", "help not for first level", null)
            MainGameActivityHelper.sharedHelper?.playTapSound(true)
            val k2 = MainGameActivityHelper.eventLogger
            // Sends at most one report per 10000 ms. The shared throttle time must have expired,
            // and it is stamped before the report is sent.
            if (k2 != null && GraphicsUtils.isExpired(k2.lastErrorTime, 10000L)) {
                k2.lastErrorTime = System.currentTimeMillis()
                ErrorLog.report("help not for first level", null, k2, "phys_error")
            }
        }

        val helpLevelId = p.levelName()
        val game = p.game
        p.startLevel(game.loadLevel(helpLevelId, true).level, true)
        // The page is cleared after the level starts, so advanceHelpPage steps it from null to
        // page 0.
        p.helpState.changePage(null)

        advanceHelpPage(p)

        if (!game.appData().isShakerEnabled()) {
            val sensor = game.sensor
            if (sensor != null) {
                // The same Ref holders go to both MotionListener and MotionCheck, so both work on
                // one set of values.
                val lastSample = kotlin.jvm.internal.Ref.FloatRef()
                val baseSample = kotlin.jvm.internal.Ref.FloatRef()
                val shaken = kotlin.jvm.internal.Ref.IntRef()
                val lowSample = kotlin.jvm.internal.Ref.FloatRef()
                val highSample = kotlin.jvm.internal.Ref.FloatRef()
                sensor.setListener(MotionListener(lastSample, baseSample, lowSample, highSample, shaken))
                val delay = 5_000L
                val action = MotionCheck(sensor, game, baseSample, shaken, lastSample, lowSample, highSample)
                // MotionCheck is posted to run 5000 ms after help starts and sees the listener's
                // values as they stand then.
                game.postDelayed(delay, action)
            }
        }
    }

    // Keeps the first-level hint on screen while objects are still moving
    @JvmStatic
    fun updateFirstLevelHint(p: LevelSession) {
        // Does nothing unless the tutorial is on and the level is lev37.ps. The hint is added only
        // while moves are pending and either it was never shown or 8000 ms have passed since
        // lastHintTime. Every other call removes any copy of it.
        if (p.game.isTutorialEnabled()) {
            val hint = GameUtils.getString(R.string.first_level_hint)
            if (p.levelName() == "lev37.ps") {
                if (!p.pendingMoves.isEmpty()) {
                    val shownAt = lastHintTime
                    if (shownAt == 0L || GraphicsUtils.isExpired(shownAt, 8000L)) {
                        val existing = findMessageByText(p, hint)
                        if (existing != null) {
                            // findMessageByText searches the same uiControls list, so removing the
                            // old copy first keeps repeated calls from stacking copies.
                            p.uiControls = p.uiControls - existing
                        }
                        // Only the first showing is stamped. Once 8000 ms have passed, the hint is
                        // re-added on every call while moves stay pending.
                        if (lastHintTime == 0L) {
                            lastHintTime = System.currentTimeMillis()
                        }
                        p.uiControls = p.uiControls + (
                            TextEffects.createText(p, hint, AnimSpec.x(0.4), AnimSpec.size(0.3), AnimSpec.y(0.8))
                        )
                        return
                    }
                }
                val existing = findMessageByText(p, hint)
                if (existing != null) {
                    p.uiControls = p.uiControls - existing
                }
            }
        }
    }

    /**
     * Returns the first TimedTextDrawable in uiControls whose text equals s exactly, or null if
     * there is none. Items of other types never match, because their safe-call text is null.
     */
    @JvmStatic
    fun findMessageByText(p: LevelSession, s: String): Overlay? {
        for (item in p.messages) {
            val textItem = item as? TimedTextDrawable
            if (textItem?.text != s) continue
            return item
        }
        return null
    }

    /**
     * Two independent parts run in turn: first the lev37.ps HUD prompts, then at most one help
     * message from the help state.
     */
    @JvmStatic
    fun updateHelpPrompts(p: LevelSession) {
        val b = p.game
        // isPromptHelp counts as on unless it is exactly false. The prompts appear only for
        // attemptsNum 0 or 1.
        if (b.appData().isPromptHelp() != false && p.levelName() == "lev37.ps"
            && p.levelRecord().getAttemptsNum() < 2
        ) {
            val x1 = AnimSpec.x(0.5)
            val helpAction = HelpAction(p, 4)
            val x2 = AnimSpec.y(0.5)
            val label = GameUtils.getString(R.string.help_button)
            val helpButton = OvalButton(
                label, p, x1.value, x2.value, 0.0416f, true, x2.anchor,
                DefaultLayoutParams.INSTANCE, null, true, helpAction
            )
            val doneButton = AnimSpec.textButton(
                p, R.string.help_done, AnimSpec.x(0.75), AnimSpec.size(0.017), null, HelpAction(p, 5)
            )
            val list1 = listOf(helpButton, doneButton)
            val rateButton = RankingRateUtils.buildRateDialog(p, true)
            val result = if (AppFlags.isRatingHidden(b)) null else rateButton
            // hudItems is replaced, not extended. The new list holds the help and done buttons,
            // plus the rating button unless AppFlags hides rating.
            p.hudItems = if (result != null) list1 + result else list1
            if (b.isTutorialEnabled()) {
                p.uiControls = p.uiControls + (
                    TextEffects.createResText(
                        p, R.string.tutorial_text, AnimSpec.y(0.5), AnimSpec.x(0.62), AnimSpec.size(0.03), 0.5f
                    )
                )
            }
            // When track file 1 is missing, SolutionLoader.show runs directly once LevelHelper is
            // initialized. Otherwise the database reference "test" is read, and its success passes
            // through ResultAdapter and SuccessListener to SolutionCallback.
            if (!SupportUtils.levelFile(p.game.appContext, 1).exists()) {
                if (LevelHelper.initialized) {
                    SolutionLoader.show(p, false)
                } else {
                    // The first HUD item is the help button, because list1 starts with it.
                    val first = p.hudItems.first() as Control
                    val callback = SolutionCallback(p, first, false)
                    val task = FirebaseDatabase.getInstance().getReference("test").get()
                    val adapter = ResultAdapter(callback, 3)
                    task.addOnSuccessListener(SuccessListener(adapter, 8))
                }
            }
        }

        if (b.levelData.helpData != null) {
            val f = p.helpState
            // A level-specific message takes precedence over user messages. It shows only while no
            // body is placed from the library, and the method returns either way, so no user
            // message is checked.
            val message = (f.levelMessages as Map<*, *>)[p.levelName()] as String?
            if (message != null) {
                val objects = p.world().bodies.all() as Iterable<*>
                // all is true on an empty body list, so a level with no bodies still shows its
                // message.
                val noPlacedObjects = objects.all { item ->
                    val info = (item as WorldBody).userData() as PhysplayUserInfo?
                    info == null || !info.placed
                }
                if (noPlacedObjects) {
                    showHelpMessage(p, message)
                }
                return
            }

            if (b.isTutorialEnabled()) {
                val map = b.appData().getUserMsgIsShownMap()
                // Shows at most one user message per call: the first in map order whose key is not
                // yet recorded as shown and whose condition holds for the hub.
                val iterator = (f.userMessages as Map<*, *>).toList().iterator()
                while (iterator.hasNext()) {
                    val pair = iterator.next()
                    val key = pair.first as String
                    val value = pair.second as UserMessage
                    if (map.containsKey(key)) continue
                    val test = value.condition.invoke(b) as Boolean
                    if (test) {
                        val data = b.appData()
                        // The shown map is rebuilt rather than changed in place. An empty map
                        // becomes an immutable singleton; a longer one becomes an ordered
                        // LinkedHashMap copy, which is stored back. The key is stored before the
                        // text shows, so that message is skipped on later calls.
                        val newMap = if (map.isEmpty()) {
                            Collections.singletonMap(key, "true")
                        } else {
                            val temp = LinkedHashMap(map)
                            temp[key] = "true"
                            temp
                        }
                        data.setUserMsgIsShownMap(newMap)
                        val text = GameUtils.getString(value.textRes, *arrayOf<Any>())
                        showHelpMessage(p, text)
                        return
                    }
                }
            }
        }
    }

    /**
     * Slides and shrinks the help button over 600 ms from start time l1. k is elapsed/600, capped
     * at 1; it moves x from 0.5 down to 0.2 and size from 0.0416 down to 0.01664. Example: 300 ms
     * in, k = 0.5, x = 0.35 and size = 0.8 × 0.0416 = 0.03328. While isWithinDuration(l1, 600)
     * holds, the method posts DelayedAction with the same l1 15 ms later.
     */
    @JvmStatic
    fun animateHelp(l1: Long, p: LevelSession) {
        val currentTime = System.currentTimeMillis()
        val t = (currentTime - l1).toFloat() / 600f
        val k = if (t > 1f) 1f else t
        val p1 = 1f - k
        val x = p1 * 0.3f + 0.2f
        val size = (0.6f * p1 + 0.4f) * 0.0416f
        val helpButton = createHelpButton(p, x, size)
        p.showButton(helpButton)
        if (GraphicsUtils.isWithinDuration(l1, 600L)) {
            val action = DelayedAction(p, l1, 1)
            val delay = 15L
            p.postDelayed(delay, action)
        }
    }

    @JvmStatic
    fun showHelpMessage(p: LevelSession, s: String) {
        // Sets the shared fade-in start to 7000 ms before now. Page 0 of advanceHelpPage sets it
        // to the current time.
        p.messageTime = System.currentTimeMillis() - 7_000L
        val x = AnimSpec.x(0.7)
        val size = AnimSpec.size(0.5)
        val textDrawable = TextEffects.createText(p, s, x, size)
        p.showText(textDrawable)
        val okButton = LevelSession.closeButton(0.83f, 6, HelpAction(p, 6), p)
        p.showButton(okButton)
    }

    /**
     * Steps the page in the help state (null becomes 0, n becomes n + 1) and sets up the page it
     * lands on. Page 3 and any page above 5 only show the buttons.
     */
    @JvmStatic
    fun advanceHelpPage(p: LevelSession) {
        // Like startHelp, this needs eventLogger set, as the !! throws otherwise.
        val analytics = MainGameActivityHelper.eventLogger!!
        analytics.logEvent("help_page_opened")
        val f = p.helpState
        val c = f.page as Int?
        f.changePage(if (c != null) c + 1 else 0)

        val c1 = f.page as Int?

        if (c1 != null && c1 == 0) {
            p.messageTime = System.currentTimeMillis()
            // Page 0 places the buttons at y 0.3 with the default x, through mask 4.
            showHelpButtons(p, AnimSpec.y(0.3), null, 4)
            return
        }

        val b1 = p.game
        if (c1 != null && c1 == 1) {
            // Page 1 locks the board and clears the HUD button, then plays the demo from index 0.
            // DemoCallback gets the demo and the session.
            val d = b1.session
            val demo = DemoPlayer(d, d.levelName())
            b1.board.locked = true
            p.showButton(null)
            demo.play(0, DemoCallback(demo, p, 1))
            return
        }

        if (c1 != null && c1 == 2) {
            var placedCount = 0
            p.hudItems = emptyList()
            val c3 = f.page as Int?
            val solids = p.world().bodies.all() as Iterable<*>
            for (item in solids) {
                val info = (item as WorldBody).userData() as PhysplayUserInfo?
                if (info != null && info.placed) {
                    placedCount++
                }
            }
            // Page 2 runs only when no moves are pending and exactly three bodies are placed.
            // Otherwise it logs and reports the count, throttled as in startHelp, and shows the
            // buttons. Example: two placed pieces give "invalid objects positions during help, 2".
            if (p.pendingMoves.isEmpty() && placedCount == 3) {
                // When simulation is disabled in help, page 2 stops at its buttons.
                if (b1.appData().isDisabledSimulInHelp()) {
                    showHelpButtons(p, null, null, 6)
                    return
                }
                // c3 was read before this, so HelpStep still gets page 2 although the help state
                // now holds null.
                f.changePage(null)
                val d = b1.session
                val step = HelpStep(p, c3, b1)
                val sessionGame = d.game
                sessionGame.board.locked = true
                val action = HelpAction(d, 20)
                // The filter runs with BodyQuery(3) as its task and HelpAction kind 20 on
                // completion. DelayedStep is posted 300 ms later with the step.
                d.world().bodies.filter(BodyQuery(3), BodyFilterAction(action, d))
                sessionGame.postDelayed(300L, DelayedStep(d, sessionGame, step, 0))
                return
            }
            val s = "invalid objects positions during help, $placedCount"
            Log.e("SOLDERIO", s, null)
            MainGameActivityHelper.sharedHelper?.playTapSound(true)
            val k2 = MainGameActivityHelper.eventLogger
            if (k2 != null && GraphicsUtils.isExpired(k2.lastErrorTime, 10000L)) {
                k2.lastErrorTime = System.currentTimeMillis()
                ErrorLog.report(s, null, k2, "phys_error")
            }
            showHelpButtons(p, null, null, 6)
            return
        }

        if (c1 != null && c1 == 4) {
            // Page 4 saves the page before the joints level loads and writes it back after
            // resetHelpState, so the help state ends on page 4 whatever the load did to it.
            val c3 = f.page as Int?
            val jointsLevel = b1.loadLevel("joints-help-page.ps", true).level
            p.startLevel(jointsLevel, false)
            resetHelpState(p)
            f.changePage(c3)
            b1.board.locked = true
            val action = HelpStep(1, p, p)
            val delay = 400L
            p.postDelayed(delay, action)
            // Places the buttons at x 0.9 with the default y, through mask 2.
            showHelpButtons(p, null, AnimSpec.x(0.9), 2)
            return
        }

        if (c1 != null && c1 == 5) {
            val world = p.world()
            // Page 5 runs BodyAction kind 3 as the task over the world and BodyAction kind 1 as
            // its completion.
            world.bodies.update(BodyAction(world, 3), BodyAction(world, 1))
            showHelpButtons(p, null, null, 6)
            return
        }

        showHelpButtons(p, null, null, 6)
    }

    @JvmStatic
    fun resetHelpState(p: LevelSession) {
        // Called on page 4 after the joints level starts. The trail history it clears belongs to
        // TrailEffects, not to this session alone.
        p.restarted = true
        p.dragged = null
        p.history.clear()
        p.levelRecord().setSavedLevel(null)
    }

    // Bit 2 of the mask selects the default y position, bit 4 the default x position
    @JvmStatic
    fun showHelpButtons(p: LevelSession, x1: Dimension?, x2: Dimension?, i: Int) {
        // Example: mask 6 sets both bits, giving (0.8, 0.5) and ignoring x1 and x2. Mask 4 takes y
        // from x1, and mask 2 takes x from x2. On any page but the last, a position whose bit is
        // clear must be non-null, or the !! throws.
        val okY = if ((i and 2) != 0) {
            AnimSpec.y(0.5)
        } else {
            x1
        }

        val okX = if ((i and 4) != 0) {
            AnimSpec.x(0.8)
        } else {
            x2
        }

        val f = p.helpState
        val c = f.page as Int?
        val finalFrame = f.pages().size - 1

        // No page or any page but the last gets the small Ok button with HelpAction kind 2. The
        // last page, at index pages().size − 1, gets the larger help_done button at (0.8, 0.5)
        // with kind 1, whatever mask was given. Example: with 6 pages, page 5 is the last.
        val okButton = if (c == null || c != finalFrame) {
            val okLabel = "Ok"
            val okSize = 0.035f
            OvalButton(
                okLabel, p, okX!!.value, okY!!.value, okSize, false,
                null, null, null, false, HelpAction(p, 2)
            )
        } else {
            val helpX = AnimSpec.x(0.8)
            val action = HelpAction(p, 1)
            val helpY = AnimSpec.y(0.5)
            val helpLabel = GameUtils.getString(R.string.help_done)
            OvalButton(
                helpLabel, p, helpX.value, helpY.value, 0.0416f, true,
                helpY.interpolator, DefaultLayoutParams.INSTANCE, null, true, action
            )
        }
        p.showButton(okButton)
    }
}

// HelpFlow's names for members that stand under other names in the hub, the session and the
// widgets.
private val LevelSession.game get() = host
private val LevelSession.messages get() = uiControls
private fun LevelSession.levelRecord() = levelContext
private fun LevelSession.showButton(item: AnimatedItem?) = setHudItems(item)
private fun LevelSession.showText(item: CanvasDrawable?) = setUiControls(item)
private fun LevelSession.startLevel(json: String, fresh: Boolean) = loadLevel(json, fresh)
private val MainGameActivityHelper.sensor get() = shakeSensorReader
private val MainGameActivityHelper.appContext get() = activity
private val MainGameActivityHelper.session get() = gameStore
private val MainGameActivityHelper.board get() = timerState
private fun MainGameActivityHelper.postDelayed(ms: Long, fn: () -> Any?) = runDelayed(ms, fn)
private val LevelJson.level get() = json
private val ScaledSample.angle get() = value
private val Dimension.value get() = size
private val Dimension.anchor get() = interpolator
private fun AppData.isShakerEnabled() = isShakerEnabled
private fun AppData.isPromptHelp() = isPromptHelp
private fun AppData.isDisabledSimulInHelp() = isDisabledSimulInHelp
/**
 * A missing map reads as empty, which sends updateHelpPrompts down the singleton-map path.
 */
private fun AppData.getUserMsgIsShownMap() = userMsgIsShownMap ?: emptyMap()
private fun AppData.setUserMsgIsShownMap(map: Map<String, String>) { userMsgIsShownMap = map }
private fun AppData.LevelContext.getAttemptsNum() = attemptsNum
private fun AppData.LevelContext.setSavedLevel(level: String?) { savedLevel = level }
private fun Analytics.logEventWithParams(name: String, filler: (android.os.Bundle) -> Any?) = logEvent(name, filler)

// HelpFlow's layout and text helpers: positions and text sizes relative to the screen
// (MenuUtils) and the texts it shows (app.hint.TextEffects).
private object AnimSpec {
    fun x(v: Double) = MenuUtils.createSize(v)
    fun y(v: Double) = MenuUtils.createSizeWithDefault(v)
    fun size(v: Double) = MenuUtils.createSpacing(v)
    fun textButton(s: LevelSession, resId: Int, y: Dimension, size: SizeHolder, x: Dimension?, onClick: Function1<*, *>) =
        MenuUtils.createIconLabel(s, resId, y, size, x, onClick, if (x == null) 8 else 0)
}

private object TextEffects {
    fun createText(s: LevelSession, text: String, x: Dimension, size: SizeHolder, y: Dimension? = null) =
        app.hint.TextEffects.createPanelWithX(s, text, x, size, y ?: MenuUtils.createSize(0.5), 0)
    fun createResText(s: LevelSession, resId: Int, y: Dimension, x: Dimension, size: SizeHolder, scale: Float) =
        app.hint.TextEffects.createCenteredLabel(s, resId, x, y, size, scale)
}

private val LevelSession.helpState get() = progressTracker
private val TutorialStep.page get() = value
private fun TutorialStep.changePage(page: Int?) = setValue(page)
private fun TutorialStep.pages(): List<*> = getItems()
private fun SupportUtils.levelFile(context: android.content.Context, track: Int) = util.AppUtils.trackFile(context, track)
private fun LevelSession.Companion.closeButton(x: Float, id: Int, onClick: Function1<*, *>, s: LevelSession) =
    MenuUtils.createPlainLabel(x, id, onClick, s)
private fun WorldBody.userData() = userData
private fun DemoPlayer.play(index: Int, onDone: () -> Any?) = scheduleAnimation(index, onDone)
private fun LevelSession.world() = getSimulation()
private val app.motion.Simulator.bodies get() = scheduler
private fun app.motion.SimulatorScheduler.all(): List<*> = items
private fun app.motion.SimulatorScheduler.filter(task: Function1<*, *>, onDone: Function1<*, *>) =
    runOrInline(task as (Any?) -> Any?, onDone as (Any?) -> Any?)
private fun app.motion.SimulatorScheduler.update(task: Function1<*, *>, onDone: Function1<*, *>) =
    runOrInline(task as (Any?) -> Any?, onDone as (Any?) -> Any?)
private val PhysplayUserInfo.placed get() = inLib
private fun SolutionLoader.show(session: LevelSession, delayed: Boolean) = setupPanel(session, delayed)
/** The start time of the help texts' shared fade-in (TextEffects.startTime, as TutorialStep sets it). */
private var LevelSession.messageTime: Long
    get() = app.hint.TextEffects.startTime
    set(value) { app.hint.TextEffects.startTime = value }
/** The help prompt counts the pieces of the level: the user info of each body that has one. */
private val MainGameActivityHelper.levelData get() = gameStore
/**
 * mapNotNull skips bodies without user data, so only pieces reach createHelpLabel's count.
 */
private fun LevelSession.pieces(): List<Piece> =
    getSimulation().scheduler.items.mapNotNull { (it as WorldBody).getUserData() as Piece? }
/** A piece is selected once it is placed from the library; it is playable when it has a library slot. */
private val Piece.selected get() = placed
private val Piece.type get() = libObjIdx
private fun SupportUtils.isPlayable(libraryIndex: Int?) = libraryIndex != null
/** The objects the player moved since the last run: a run starts only when none is pending. */
private val LevelSession.pendingMoves get() = selectedObjects
/** The session's help state (TutorialStep kind 0): its per-level texts and one-time user messages. */
private val LevelSession.helpData get() = progressTracker
@Suppress("UNCHECKED_CAST")
private val TutorialStep.levelMessages get() = extra as Map<String, String>
@Suppress("UNCHECKED_CAST")
private val TutorialStep.userMessages get() = label as Map<String, UserMessage>
private val UserMessage.condition get() = callback
private val UserMessage.textRes get() = index
/** A new help page starts the draw order afresh: re-sort, no dragged piece, no remembered links. */
private var LevelSession.restarted: Boolean
    get() = hudState.dirty
    set(value) { hudState.dirty = value }
private var LevelSession.dragged: app.render.ShapeProvider?
    get() = pendingTarget
    set(value) { pendingTarget = value }
private val LevelSession.history get() = app.render.TrailEffects.history
