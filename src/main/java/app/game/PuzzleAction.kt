/*
 * Bundles many small steps of a level session into one callable. The constructor's caseIndex picks
 * the step, so each step can be posted, scheduled or handed on as a plain function value. Case 7
 * does the most: after a run it builds the end screen. It chooses among the big rate prompt, an ad
 * notice, an upload offer, a small rate button and a sign-in button, then posts cases 8 and 9 back
 * through the host. Other cases vote, start levels, toggle the game loop, replay other players'
 * solutions, time loops or open notices, and the private helpers below map the names used here
 * onto the session, host and HUD builders.
 */
package app.game

import com.solderio.PhysplayUserInfo
import com.solderio.R
import com.solderio.global.LevelProgress as LevelHolder
import com.solderio.global.LevelSession
import com.solderio.global.GraphicsUtils.isExpired as isOlderThan
import app.hint.CrossMarker as NextButton
import com.solderio.LevelLoader.loadLevelWithDefaults as parseLevel
import app.game.TutorialAction as RateClickHandler
import com.google.android.gms.tasks.Task
import app.hint.HintController
import app.util3.Helpers.Companion.preloadReviewInfo as markRatePromptShown
import physics.Solid
import kotlin.jvm.internal.Ref
import com.solderio.global.VPos
import app.runtime.TaskHolder as ReplayPlayer
import com.google.firebase.database.FirebaseDatabase
import app.game.RankingRateUtils.buildMessageDialog as rateStars
import util.AppUtils.trackFile as dataFile
import app.game.MusicPlayer.setupPanel as offerUpload
import app.game.SetupCheckAction as UploadCheck
import app.game.ActionTask as NavAction
import app.game.LikeAction
import app.game.GameStep as DelayedAction
import app.hint.CanvasDrawable
import app.motion.Simulator
import com.solderio.isDriveAccessGranted
import com.solderio.syncConfigWithDrive
import app.hint.EmptySerializer
import app.hint.AnimatedItem as Button
import app.hint.ButtonWidget as Label
import app.game.DebugActionTask as RateCallback
import app.hint.MenuUtils.createSizeWithUnit as alignedX
import app.hint.MenuUtils.createSizeWithMode as alignedY
import app.hint.MenuUtils.createLabel as imageButton
import app.hint.MenuUtils.createSpacing as relHeight
import app.hint.MenuUtils.createSize as relX
import app.hint.MenuUtils.createSizeWithDefault as relY
import app.hint.TextEffects.createCenteredLabel as resLabel
import app.hint.ButtonWidget
import app.hint.AnimSpec
import app.hint.SizeHolder
import app.hint.MenuUtils
import app.hint.TextEffects
import app.imagecache.LevelList
import com.solderio.global.LevelProgress
import app.board.HintView as JointBreaker
import java.util.concurrent.TimeUnit

/**
 * caseIndex is fixed when the object is built, and several instances may share one session: case 7
 * posts new ones for 8 and 9, case 11 hands one for 14 to the replay, and case 14 schedules one
 * for 18.
 */
class PuzzleAction(val session: LevelSession, val caseIndex: Int) : () -> Any {

    /**
     * Every listed case returns Unit except case 10, which returns a Float height; an index with
     * no branch ends at the host's versionCode instead.
     */
    override operator fun invoke(): Any {
        when (this.caseIndex) {
            0 -> return run {
                // The help state is reset before the world is unfrozen, and the help buttons are
                // shown last in this step.
                resetHelp(session)
                val host = session.host
                host.worldManager.selfFrozen = false
                val game = host.gameLoop
                // The toggle clears the loop's pause flag, but it runs on the loop's executor
                // after a 50 ms delay rather than here, so the flag changes after this call has
                // returned.
                val toggle = LoopToggle(false, game, 2)
                game.executor.schedule(RunnableTask(1, toggle), 50L, TimeUnit.MILLISECONDS)
                showHelpButtons(session)
                Unit
            }

            1 -> return run {
                // Case 5 makes the same call; the world list starts a level with its flag set to
                // true.
                session.host.worldList.startLevel(true)
                Unit
            }

            2 -> return run {
                session.host.refresh()
                Unit
            }

            3 -> return run {
                // Both the ranked key (with currentUserId) and the level-wide key are sent once
                // each; case 4 sends the same pair for a dislike in the other order.
                sendVote(voteRef(session.host, "like", session.loadedLevelName, currentUserId()))
                val levelName = session.loadedLevelName
                sendVote(voteRef(session.host, "like", levelName))
                Unit
            }

            4 -> return run {
                sendVote(voteRef(session.host, "dislike", session.loadedLevelName))
                val levelName = session.loadedLevelName
                val userId = currentUserId()
                sendVote(voteRef(session.host, "dislike", levelName, userId))
                Unit
            }

            5 -> return run {
                session.host.worldList.startLevel(true)
                Unit
            }

            6 -> return run {
                // Case 7 reads this flag: once set, the small rate button stays off unless the
                // showSmallRateAfterClicked config is the string "true".
                session.host.appData.isRateOpened = true
                Unit
            }

            // The end screen is built in steps. The first branch replaces session.buttons, and
            // every later step appends to the buttons and labels already set, so the order of
            // these steps decides what is on the HUD.
            7 -> return run {
                // The help's own run goes on to the help's next page, not to this screen.
                HelpFlow.takeRunDone(session)?.let { it(); return Unit }
                // Reached only when the help flow had no pending run-done step, because the let
                // above returns from invoke.
                session.host.worldManager.selfFrozen = false
                val rateCallback = RateCallback(2)
                val canRate = canRate(session)
                // buildRateDialog needs both the online flag and canRate's gates. It is also
                // handed to RateDialogAction in the else branch, so that action can see true when
                // the prompt was allowed but the rateDialogNoQuestion config held it back.
                val buildRateDialog = firebaseReady && canRate
                // Any config value other than the exact string "true", including none, lets the
                // big prompt show.
                if (buildRateDialog && session.host.appData.onlineConfig("rateDialogNoQuestion") != "true") {
                    markRatePromptShown(session.host)
                    // This resets the count that the else branch adds one to each time the big
                    // prompt is skipped.
                    session.host.appData.rateNotShownCount = 0
                    MainGameActivityHelper.eventLogger.logEvent("rate_button_shown")
                    session.buttons = listOf(
                        rateStars(session, "big", relY(0.7)),
                        textButton(
                            session,
                            R.string.rateMessage,
                            relY(0.85),
                            relHeight(0.03),
                            null,
                            TutorialHandler(session, rateCallback)
                        )
                    )
                } else {
                    // adsIntervalMin is taken as whole minutes; a missing or non-numeric value
                    // falls back to 12000.
                    val adsStr = session.host.appData.adsIntervalMin()
                    val appEvtTimeLimitMs = adsStr?.toIntOrNull() ?: 12000
                    val nowMs = System.currentTimeMillis()
                    val ageMs = nowMs - session.host.consumStartTm
                    // For example, a value of "3" gives 3 * 60 * 1000 = 180000 ms, so ads are
                    // allowed once the stored in-app time since the last ad plus this session's
                    // age passes 180000 ms.
                    val allowByTime =
                        (session.host.appData.timeMsInAppSinceLastAd + ageMs) > appEvtTimeLimitMs * 60L * 1000

                    // The ad notice also needs ads enabled and at least showAdNumCompl completed
                    // levels, 4 if unset; with 3 completed and the default, showEnd stays false.
                    val showEnd = if (!session.host.appData.isDisabledAds && allowByTime) {
                        val endCnt = session.host.worldList.completedCount()
                        endCnt >= (session.host.appData.onlineConfigInt("showAdNumCompl") ?: 4)
                    } else {
                        false
                    }
                    // This is counted on every skip of the big prompt, including the skip that the
                    // config forces.
                    session.host.appData.rateNotShownCount++

                    if (showEnd && AdRegistry.loadedAds.size > 0) {
                        // The timestamp is set only when the notice label is added, which needs at
                        // least one loaded ad.
                        AdRegistry.lastShownTs = System.currentTimeMillis()
                        session.labels = session.labels +
                            resLabel(session, R.string.watchAdsMsg, relX(0.65), relY(0.74), relHeight(0.025), 0.7f)
                    }
                    // RateDialogAction receives both decisions, and its NextButton becomes the
                    // first HUD item in this branch.
                    val r = RateDialogAction(session, showEnd, buildRateDialog)
                    val l = listOf(NextButton(session, r))
                    // The replay button is built first and then dropped when replays are off.
                    val saveBtn = textButton(
                        session, R.string.tutRepLbl, relY(0.88),
                        relHeight(0.02), null, TutorialHandler(session, 10)
                    ).takeIf { session.host.showReplayButton }
                    session.buttons = if (saveBtn == null) l else l + saveBtn
                }

                // The upload is offered at completion counts 1, 5, 9, and so on (count % 4 == 1),
                // and only while the file dataFile returns for 1 does not yet exist.
                if (session.host.worldList.completedCount() % 4 == 1 &&
                    !dataFile(session.host.context, 1).exists()
                ) {
                    // When online the offer is made at once. Otherwise UploadCheck runs only after
                    // a read of the "test" reference succeeds, and it ignores that read's result.
                    if (firebaseReady) {
                        offerUpload(session, false)
                    } else {
                        // The cast needs the first HUD item to be an AnimatedItem: in the prompt
                        // branch that item is rateStars's result, and otherwise it is the
                        // NextButton.
                        val firstButton = session.buttons.first() as Button
                        val uploadCheck = UploadCheck(session, firstButton, false)
                        val task: Task<*> = firestore().collection("test").get()
                        task.addOnSuccessListener { uploadCheck(it) }
                    }
                }

                // The small rate button needs all of these: online, the big prompt not allowed,
                // rate not yet opened (or the config allows it after a click), at least
                // smallRateStartNumComp completions (6 if unset), an acceptable likes ratio, no
                // hints used, and 7 to 25 attempts inclusive. For example, 8 completions, 0 hints
                // and 30 attempts give false.
                val showSmallRate = if (firebaseReady && !canRate) {
                    val data = session.host.appData
                    if (!data.isRateOpened || data.onlineConfig("showSmallRateAfterClicked") == "true") {
                        val completed = session.host.worldList.completedCount()
                        if (completed >= (session.host.appData.onlineConfigInt("smallRateStartNumComp") ?: 6) &&
                            smallRateAllowed(session)
                        ) {
                            val context = session.levelContext
                            if (context.numHintsUsed == 0) {
                                context.attemptsNum in 7..25
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }

                // Every passed level except the one named here gets the passed label and two
                // navigation buttons.
                if (session.levelContext.isPassed && session.loadedLevelName != "lev37.ps") {
                    val passedLabel = resLabel(session, R.string.level_passed, relX(0.18), relY(0.63), relHeight(0.04))
                    // Shared with the navigation actions, which read the final button list.
                    val navButtons = Ref.ObjectRef<Any>()
                    // The ref starts empty and is set to the two buttons only after both exist,
                    // because each action has to be built before the button that holds it.
                    navButtons.element = emptyList<Any>()
                    session.labels = session.labels + passedLabel
                    // The like action gets its rate hint only when the small rate button will not
                    // be shown.
                    val nextAction = NextAction(session, navButtons, !showSmallRate, passedLabel)
                    val forward = NavButton(session, true, 0.1f, 0.67f, nextAction)
                    val navAction = NavAction(session, navButtons, passedLabel, 5)
                    val list = listOf(forward, NavButton(session, false, 0.2f, 0.72f, navAction))
                    navButtons.element = list
                    session.buttons = session.buttons + list
                    // The relayout runs after the label and both buttons have been added, so all
                    // of them are placed.
                    relayout(session)
                }

                // The sign-in button takes precedence over the small rate button. It shows when
                // Drive is not connected, more than 15 levels are completed and the count % 3 ==
                // 1, that is at 16, 19, 22, and so on.
                if (!session.host.isDriveConnected() &&
                    session.host.worldList.completedCount() > 15 &&
                    session.host.worldList.completedCount() % 3 == 1
                ) {
                    session.buttons = session.buttons + signInButton(session, false)
                } else if (showSmallRate) {
                    // The prompt is marked as shown in the same way as the big prompt. The button
                    // is then aligned to the end at 0.95 on both axes.
                    markRatePromptShown(session.host)
                    MainGameActivityHelper.eventLogger.logEvent("rate_button_shown_small")
                    val buttons = session.buttons
                    val y = alignedY(0.95, Align.END)
                    val height = relHeight(0.023)
                    val x = alignedX(0.95, Align.END)
                    val smallRateCallback = RateCallback(2)
                    session.buttons = buttons + imageButton(
                        session, R.string.rate_button, x, y, height, false, false,
                        RateClickHandler(session, "small", smallRateCallback)
                    )
                }

                val host = session.host
                if (host.followUpEnabled) {
                    // With auto-advance on, GameStep 4 runs 1000 ms after this screen is built.
                    host.runDelayed(1000L, DelayedAction(session, host, 4))
                }
                // Drive sync (case 8) is queued only when isExpired reports the last Drive write
                // older than 15 * 60000 = 900000 ms.
                if (isOlderThan(session.host.appData.lastWriteDriveTs, 15 * 60000L)) {
                    session.host.post(PuzzleAction(session, 8))
                }
                // Case 9 is always posted through postOnMain, after case 8 whenever case 8 was
                // posted.
                session.host.post(PuzzleAction(session, 9))
                Unit
            }

            8 -> return run {
                // The config is synced with Drive, with the UI flag set.
                session.host.syncApi(true)
                Unit
            }

            9 -> return run {
                // Only after the very first completion is the loop paused again, using the same 50
                // ms scheduled toggle as case 0 but with paused set to true.
                if (session.host.worldList.completedCount() == 1) {
                    val gl = session.host.gameLoop
                    val toggle = LoopToggle(true, gl, 2)
                    gl.executor.schedule(RunnableTask(1, toggle), 50L, TimeUnit.MILLISECONDS)
                }
                Unit
            }

            10 -> return run {
                // Here width is the session's zoom and height its baseHeight.
                val width = session.width
                val height = session.height
                // For example, width 4 and height 2 give a ratio of 2.05 / 2 = 1.025, so the
                // result is (1 - 0.28 / 1.025) * 2 ≈ 1.454. With width 5 and height 1 the ratio is
                // 0.41, which is raised to 1, giving 0.72 * 1 = 0.72.
                val ratio = 2.05f / (width / height)
                (1 - 0.28f / (if (ratio < 1.0f) 1.0f else ratio)) * height
            }

            11 -> return run {
                // The replay button is hidden on the active game before the replay is built.
                LevelHolder.gameContext.showReplayButton = false
                val player = ReplayPlayer(session, session.loadedLevelName)
                val task = PuzzleAction(session, 14)
                val key = session.loadedLevelName
                // The level's own file is loaded, and each object index is mapped to a copy of
                // that object's shape, so pieces can be matched to objects by libObjIdx.
                val objects = parseLevel(session.host.loadLevel(key, true).data).scene.objects
                val byIndex = objects.mapIndexed { index, obj ->
                    index to toSnapshot(obj)
                }.associate { it }

                @Suppress("UNCHECKED_CAST")
                val activities = session.onlineData().solutions.current() as Iterable<RemoteSolution>
                val userDataWithRespLog = mutableListOf<Pair<RemoteSolution, Any>>()
                // A solution is kept only when its user info is non-null and its libObjIdx names
                // an object of this level; all others are dropped without notice.
                for (activity in activities) {
                    val userData = activity.userInfo as PhysplayUserInfo?
                    val respLog = userData?.objectIndex?.toInt()?.let { byIndex[it] }
                    val pair = if (userData != null && respLog != null) {
                        activity to respLog
                    } else {
                        null
                    }
                    pair?.let { userDataWithRespLog.add(it) }
                }
                // Solutions that carry an error are dropped next.
                val playableActivities = userDataWithRespLog.filter { (activity, _) ->
                    activity.error == null
                }
                // Input stays off while loadThenRun plays from index 0. Case 14 is the completion
                // action: it starts the transition and, 500 ms later, case 18 turns input back on.
                session.inputEnabled = false
                ReplayPlayer.play(0, player, task, session, playableActivities)
                Unit
            }

            12 -> return run {
                session.finished = true
                Unit
            }

            13 -> return run {
                // Times a series of multiplication loops and shows the timings as labels.
                val base = BoardDefaults.DEFAULT_SIZE.x
                val items = arrayListOf(BenchItem())
                val safeObj = listOf(BenchItem())
                val se = ArrayList<Long>()

                // Each of the eleven timings is the number of ms taken by ten million
                // multiplications, some of which also index items or safeObj. Because product
                // multiplies by 4.3 each step, it passes the Double range within a few hundred
                // steps, so the some shown is Infinity.
                var startTm = System.currentTimeMillis()
                var product = 2.2
                for (i in 1..10000000) {
                    product *= 4.3
                }
                var some = base + product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    items[0]
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    items[0]
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    items[0]
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    safeObj[0]
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    items[0]
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    // The ninth loop adds a comparison to each step and multiplies by 8.6.
                    if (product == 0.28239238) {
                        throw IndexOutOfBoundsException("dewwo slsl sld sodd")
                    }
                    product *= 2 * 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                startTm = System.currentTimeMillis()
                product = 2.2
                for (i in 1..10000000) {
                    product *= 4.3
                }
                some += product
                se.add(System.currentTimeMillis() - startTm)

                // The labels are cleared, then two lines are added at heights 0.4 and 0.6: the
                // first five timings, then the remaining six, each line ending with some.
                session.labels = emptyList()
                val firstLine = se.take(5).joinToString(", ") + ", " + some
                session.labels = session.labels + Label(session, firstLine, 0.4f)
                val secondLine = se.drop(5).joinToString(", ") + ", " + some
                session.labels = session.labels + Label(session, secondLine, 0.6f)
                Unit
            }

            14 -> return run {
                session.transition.start()
                // postDelayed goes through the active game's runDelayed.
                LevelHolder.postDelayed(500L, PuzzleAction(session, 18))
                Unit
            }

            15 -> return run {
                // Cases 15 and 16 add a "done" status line, and case 17 adds "error".
                session.labels = session.labels + statusLabel(session, "done")
                Unit
            }

            16 -> return run {
                session.labels = session.labels + statusLabel(session, "done")
                Unit
            }

            17 -> return run {
                session.labels = session.labels + statusLabel(session, "error")
                Unit
            }

            18 -> return run {
                session.transition.end()
                Unit
            }

            19 -> return run {
                session.restart()
                Unit
            }

            20 -> return run {
                session.restart()
                Unit
            }

            21 -> return run {
                relayout(session)
                Unit
            }

            22 -> return run {
                // The joint-breaking notice shows only when the labels list is empty, and each
                // time it shows, breakJointsMsgCnt goes up by one.
                if (session.labels.isEmpty()) {
                    val data = LevelHolder.gameContext.appData
                    data.breakJointsMsgCnt++
                    session.setEffect(JointBreaker())
                    session.setScene(session.buildScene(action = EffectAction(1)))
                }
                Unit
            }

            23 -> return run {
                // Any earlier hint controller is replaced by a new one for the loaded level.
                session.hintController = HintController(session.host, session.loadedLevelName)
                Unit
            }
        }
        // Reached only for an index with no branch; the !! throws when versionCode is null.
        return session.host.appData.versionCode!!
    }
}

// The names this class was written with, over the session, helper and HUD builders that hold them.
private var LevelSession.labels
    get() = uiControls
    set(value) { uiControls = value }
private var LevelSession.buttons
    get() = hudItems
    set(value) { hudItems = value }
private val LevelSession.width get() = zoom
private val LevelSession.height get() = baseHeight
private fun LevelList.completedCount() = countFlaggedLevels()
private fun MainGameActivityHelper.post(action: () -> Any?) = postOnMain(action)
private val MainGameActivityHelper.context get() = activity

private val Align = object {
    val END = EmptySerializer.INSTANCE
}

private fun resLabel(session: LevelSession, resId: Int, x: AnimSpec, y: AnimSpec, height: SizeHolder) =
    TextEffects.createCenteredLabel(session, resId, x, y, height, 1f)

/** A one-word status line (the benchmark's "done"/"error"). */
private fun statusLabel(session: LevelSession, text: String) = ButtonWidget(session, text)

/** A text button under the given id; with no x it takes the default height and is dismissed on a tap. */
private fun textButton(session: LevelSession, resId: Int, y: AnimSpec, height: SizeHolder, x: AnimSpec?, onClick: (Any?) -> Any?) =
    MenuUtils.createIconLabel(session, resId, y, height, x, onClick, 120)
private val LevelHolder.gameContext get() = activeGame
private fun LevelHolder.postDelayed(ms: Long, action: () -> Any?) = activeGame.runDelayed(ms, action)
private fun relayout(session: LevelSession) = session.relayout()
private fun resetHelp(session: LevelSession) = HelpFlow.resetHelpState(session)
private fun showHelpButtons(session: LevelSession) = HelpFlow.showHelpButtons(session, null, null, 6)
/** The big rate prompt's gates. */
private fun canRate(session: LevelSession) = RankingRateUtils.shouldShowRateDialog(session)
/** The online flag that the connectivity probes set. */
private val firebaseReady get() = LevelHelper.initialized
/** The small rate button asks for the same likes ratio as the big prompt. */
private fun smallRateAllowed(session: LevelSession) = RankingRateUtils.isLikesRatioAcceptable(session)
/** The Google sign-in offer button (Drive save). */
private fun signInButton(session: LevelSession, wide: Boolean) = RankingRateUtils.buildRateDialog(session, wide)

// Votes (cases 3/4): each like or dislike adds one to the level's "like"/"dislike" counter (the
// counters DispatchAction 7 reads back), once level-wide and once in the player's rank bucket, as
// LevelHelper.checkLastAttempts reports gave-ups.
private fun voteRef(host: MainGameActivityHelper, kind: String, levelName: String?, rank: String? = null) =
    LevelHelper.buildStateKey(host, kind, levelName, rank, 0)
private fun sendVote(key: app.cache.CacheKey) = LevelHelper.deleteEntry(key)
private fun currentUserId() = LevelHelper.rankString()

private fun MainGameActivityHelper.isDriveConnected() = isDriveAccessGranted(this)
private fun MainGameActivityHelper.syncApi(ui: Boolean) = syncConfigWithDrive(this, ui)

/** The music offer waits for a read of the database's "test" node, as the sound button's offer does. */
private fun firestore() = FirebaseDatabase.getInstance()
private fun FirebaseDatabase.collection(path: String) = getReference(path)
private operator fun UploadCheck.invoke(@Suppress("UNUSED_PARAMETER") result: Any?) = invoke()

/** The like (LikeAction) and dislike (ActionTask 5) of a passed level; both take the vote buttons in the shared ref off the HUD. */
@Suppress("UNCHECKED_CAST")
private fun NextAction(session: LevelSession, buttons: Ref.ObjectRef<Any>, rateHint: Boolean, label: ButtonWidget) =
    LikeAction(session, buttons as Ref.ObjectRef<Collection<CanvasDrawable>>, rateHint, label)

/** Sets the game loop's pause flag (the double-tap start of the tutorial works only while it is off). */
private fun LoopToggle(paused: Boolean, loop: Simulator, @Suppress("UNUSED_PARAMETER") kind: Int): () -> Unit = { loop.isPaused = paused }
/**
 * Wraps a task as a Runnable so it can be passed to the executor's schedule.
 */
private fun RunnableTask(@Suppress("UNUSED_PARAMETER") kind: Int, task: () -> Any?) = Runnable { task() }

// The debug replay of other users' solutions (case 11): a solution piece carries the user info of
// the body that was placed (its libObjIdx names the level object it belongs to) and the error it
// failed with, if any. Nothing in this build downloads other users' pieces into the session, so the
// list stays empty until something adds to it.
private class RemoteSolution(val userInfo: Any?, val error: Throwable?)
/**
 * A single list shared by every session, because onlineData ignores its receiver.
 */
private object OnlineData {
    val solutions = ArrayList<RemoteSolution>()
}
private fun LevelSession.onlineData() = OnlineData
/**
 * toList returns a copy, so the replay works through a snapshot of the list.
 */
private fun List<RemoteSolution>.current() = toList()
private val app.game.LevelJson.data get() = json
private val world.LevelData.objects get() = bodies
private val PhysplayUserInfo.objectIndex get() = libObjIdx
/** The pose of a level object, where the replay moves the matching piece. */
private fun toSnapshot(obj: Solid) = obj.shape.copy()
/** The replay's player over the level's own file. */
private fun ReplayPlayer(session: LevelSession, levelName: String?) = app.runtime.TaskHolder(session, levelName ?: session.levelName())
/**
 * The items are copied into a new ArrayList before they reach loadThenRun.
 */
private fun ReplayPlayer.Companion.play(index: Int, player: ReplayPlayer, onDone: PuzzleAction, session: LevelSession, items: List<Any>) =
    loadThenRun(index, player, onDone, session, ArrayList(items))
private var LevelSession.inputEnabled
    get() = moveEnabled
    set(value) { moveEnabled = value }
private var LevelSession.finished
    get() = isFinished
    set(value) { isFinished = value }

/** The benchmark's (case 13) list element. */
private class BenchItem

// The joint-breaking notice (case 22): the cut-the-joint box under an Ok button; the Ok's own tap
// clears the HUD and the box (AnimatedItem.release), so its action has nothing left to do. No class
// of this program stands under EffectAction(kind): the only groups built from a kind alone are
// DebugActionTask (a Function0, this file's RateCallback) and SceneSelector (its kind 1 formats a
// stack frame, TutorialAction's ElementFormatter(1)), so the Ok's action stays a no-op, as the
// close buttons' DebugActionTask(0) is.
private fun LevelSession.setEffect(box: CanvasDrawable) = setUiControls(box)
private fun LevelSession.buildScene(action: (Any?) -> Unit) = okButton(onClick = action)
private fun LevelSession.setScene(button: app.hint.AnimatedItem) = setHudItems(button)
private fun EffectAction(@Suppress("UNUSED_PARAMETER") kind: Int): (Any?) -> Unit = { }

/** Cases 19/20: 1 s after the auto-advance loads the next level (GameStep 4, ActionTask 8), its run starts. */
private fun LevelSession.restart() = startRun()

/** The short pause after the debug replay (cases 14/18): input, off while the replay plays, comes back at its end. */
private class Transition(val session: LevelSession) {
    fun start() { session.moveEnabled = false }
    fun end() { session.moveEnabled = true }
}
/**
 * Each read makes a new Transition. Since it holds nothing but the session, the start in case 14
 * and the end in case 18 may act through different instances.
 */
private val LevelSession.transition get() = Transition(this)

/** The follow-up after an outcome is the helper's auto-advance, as LevelStartAction reads it. */
private val MainGameActivityHelper.followUpEnabled get() = autoAdvance
