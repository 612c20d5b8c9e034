/*
 * Runs one of many small actions from a single callable: the branch number picks the case, and
 * `invoke` casts the two untyped slots to the types that case expects. The cases cover several
 * jobs. They sign out of Google, advance or close the help flow, and add result labels. They turn
 * database snapshots into level stats, saved solutions or online config. They play sounds, show
 * popups and messages, and schedule simulation work. The last case turns physics events into at
 * most one impact sound per 100 ms window, using state kept in `SoundManager`. The private
 * extensions at the end give this file's names to members of other classes.
 */
package app.game

import com.solderio.R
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
import app.motion.SimulationState as PhysicsWorld
import physics.Solid as Body
import physics.event.PhysicsEvent as WorldEvent
import physics.event.CollisionEvent as ImpactEvent
import physics.event.TouchChangedEvent as ContactEvent
import physics.event.ObjRemovedEvent as SignalEvent
import app.game.ScheduledVolumeSet as PlaySoundTask
import kotlin.Pair as BodyPair
import app.game.TaskDispatcher as SimulationTask
import app.game.LevelComplete as SimulationCallback

/** DispatchAction's names for the database snapshot's child(path) and getValue(). */
private fun DbNode.at(path: String): DbNode = child(path)

private fun DbNode.read(): Any? = value

/**
 * The branch chooses the case in `invoke`. `first` and `second` are cast only there, so if a
 * constructor call pairs a branch with slot types that do not match, the `ClassCastException`
 * comes when the action runs, not when it is built.
 */
internal class DispatchAction(private val branch: Int, private val first: Any?, private val second: Any?) : () -> Any? {
    /**
     * Picks branch 15, with the event suffix as `first` and the continuation as `second`.
     */
    constructor(context: GameContext, eventSuffix: String, next: () -> Any?) : this(15, eventSuffix, next)

    /**
     * Picks branch 3, with the session as `first` and the help index as `second`.
     */
    constructor(session: LevelSession, helpIndex: Int?, context: GameContext) : this(3, session, helpIndex)

    override fun invoke(): Any? {
        return when (branch) {
            0 -> {
                val context = first as GameContext
                val options = GoogleSignInOptions.DEFAULT_SIGN_IN
                // `signOut` only starts the sign-out and returns a Task. The continuation below
                // runs right after the request, without waiting for that Task to finish.
                GoogleSignIn.getClient(context.activity, options).signOut()
                (second as () -> Any?).invoke()
                Unit
            }
            1 -> {
                val session = first as LevelSession
                val host = session
                // Builds the help page holder on the session itself, naming the joints help page.
                val page = TaskHolder(host, "joints-help-page.ps")
                session.hintPending = false
                val target = second as LevelSession
                // Schedules the joints animation at delay 0. The step gets the page, the session
                // in `first`, the session in `second`, and a starting value of 0.
                page.scheduleAnimation(0, MoveJointsStep(page, session, target, 0))
                Unit
            }
            3 -> {
                val session = first as LevelSession
                // The order matters. First the "help" message is recorded as shown and the help
                // index is saved. Then the event is logged, the help state is reset, and only then
                // are the help buttons shown again with mask 6.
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
                // Appends two label pairs (title, then result) to the current controls instead of
                // replacing them. For the "time" metric, seconds become minutes cut to one
                // decimal: 125 s gives 1250 / 60 = 20.83, which becomes 20 and then 2.0. Any other
                // metric shows the attempt count.
                session.uiControls = session.uiControls + listOf(
                    TextEffects.createLabelPair(session, result.title, Layout.x(0.5), Layout.y(0.54), Layout.textHeight(0.07)),
                    TextEffects.createLabelPair(
                        session,
                        if (result.metric == "time") GameUtils.getFormattedString(R.string.time_result, ((session.stats().getTimeSpentSec() * 10 / 60f).toInt() / 10f)) else GameUtils.getFormattedString(R.string.attempts_result, session.stats().getAttemptsNum().toString()),
                        Layout.x(0.5), Layout.y(0.61), Layout.textHeight(0.04)
                    )
                )
                Unit
            }
            5 -> {
                // The ref's element tells the two failures apart. True logs a delayed access and
                // false logs a failed one. Both cases only log.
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
                // The continuation runs only when the snapshot value is exactly the string "ok". A
                // null value, another string or another type does nothing.
                if ((value as? String) == "ok") {
                    (second as () -> Any?).invoke()
                }
                Unit
            }
            7 -> {
                val node = first as DbNode
                val completeValue = node.at("complete").read()
                // If "complete", "gaveup" or "time" is missing from the snapshot, that field gets
                // an empty map. Otherwise `LevelHelper.toIntKeyMap` converts it, and the map cast
                // is not checked here.
                val complete = completeValue?.let { LevelHelper.toIntKeyMap(it) as Map<Int, Int> } ?: emptyMap()
                val gaveUpValue = node.at("gaveup").read()
                val gaveUp = gaveUpValue?.let { LevelHelper.toIntKeyMap(it) as Map<Int, Int> } ?: emptyMap()
                val timeValue = node.at("time").read()
                val times = timeValue?.let { LevelHelper.toIntKeyMap(it) as Map<Int, Int> } ?: emptyMap()
                val likesValue = node.at("like").read()
                var dislikes: Int? = null
                // Likes and dislikes are parsed from the value's text. A stored 12 gives 12, while
                // text that is not an integer, such as "12.5", gives null instead of throwing.
                val likes: Int? = likesValue?.toString()?.toIntOrNull()
                val dislikesValue = node.at("dislike").read()
                if (dislikesValue != null) {
                    val text = dislikesValue.toString()
                    dislikes = text.toIntOrNull()
                }
                // The constructor takes the gave-up map first and the complete map second, which
                // is the reverse of the order they were read in.
                val stats = LevelStats(gaveUp, complete, times, likes, dislikes)
                // Caches the stats under the key passed as `second`, so a later read for the same
                // key replaces the entry.
                app.game.GameUtils.localeCache.put(second as String, stats)
                Unit
            }
            8 -> {
                val value = (second as DbNode).read()
                // Treats a snapshot value that is not a map the same as no data at all.
                var levels: Map<*, *>? = if (value != null) value as? Map<*, *> else null
                if (levels == null) {
                    levels = null
                }
                val solutions: Any = if (levels != null) {
                    val list = ArrayList<SavedSolution>()
                    for (entry in levels.values) {
                        val fields = entry as Map<*, *>
                        // An entry without an "objs" list is skipped, so the callback can receive
                        // fewer solutions than the snapshot has entries.
                        val objects = fields["objs"] as? List<*>
                        val solution: SavedSolution? = if (objects != null) {
                            val attemptsValue = fields["attempts"]
                            // A missing "attempts" value becomes 0. Because of `Integer.parseInt`,
                            // a value whose text is not a plain integer throws: 3 gives "3", but
                            // 3.0 gives "3.0".
                            val attempts = attemptsValue?.toString()?.let { Integer.parseInt(it) } ?: 0
                            var time = 0
                            val timeValue = fields["time"]
                            if (timeValue != null) {
                                time = Integer.parseInt(timeValue.toString())
                            }
                            val versionValue = fields["version"]
                            // Unlike attempts and time, which default to 0, the version stays null
                            // when it is absent.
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
                // Casts the snapshot to a string-keyed map and keeps each value as its text form.
                val config = (second as DbNode).read() as Map<String, Any>
                val stringConfig = config.mapValues { entry -> entry.value.toString() }
                data.onlineConfig = stringConfig
                // The two settings below are filled only while no level is flagged, and each only
                // while it is still null. A later config snapshot does not overwrite them.
                if (context.worldList.countFlaggedLevels() == 0) {
                    if (data.expLevelsToIncludeInFirstGroup == null) {
                        data.expLevelsToIncludeInFirstGroup = data.onlineConfig("expLevelsToIncludeInFirstGroup")
                        // Reloads the levels so that the first group picks up the new experimental
                        // setting.
                        context.worldList.loadLevels(false)
                    }
                    if (data.levelAwardCoef == null) {
                        val coef = data.onlineConfig("levelAwardCoef")
                        // A coefficient that is missing or not numeric leaves `levelAwardCoef`
                        // null. The multiplier is recomputed either way.
                        data.levelAwardCoef = if (coef != null) coef.toFloatOrNull() else null
                        val catalog = context.worldList
                        catalog.awardMultiplier = catalog.computeAwardCoef()
                    }
                }
                Unit
            }
            10 -> {
                val sounds = (first as ImpactFeedback).owner.app.activityHelper
                // The volume is 30% of the shake's peak, so a peak of 2.0 plays at 0.6.
                val volume = (second as Impact).peakValue * 0.3f
                sounds.playSound(sounds.moveSoundId, volume)
                Unit
            }
            11 -> {
                // Unlike the other branches, this one returns the result of loading the delayed
                // sound rather than Unit.
                val activity = second as MainActivity
                (first as SoundPlayer).load(activity, R.raw.sound_delayed)
            }
            12 -> {
                Layout.showPopup(first as LevelSession, second as Popup)
                Unit
            }
            13 -> {
                val session = first as LevelSession
                // Clears the controls first. `showMessage` then sets a message panel with mask 14
                // as the only control.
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
                // The simulation's scheduler gets task code 3 and a callback with code 4. The
                // callback carries the session and the raw payload from `second`.
                val task = SimulationTask(simulation, 3)
                val payload = second
                scheduler.schedule(task, SimulationCallback(simulation, session, payload, 4))
                Unit
            }
            else -> {
                // Every branch number not listed above lands here, with the run-loop state as
                // `first` and that frame's event list as `second`.
                val world = first as PhysicsWorld
                val now = world.time
                val sounds = world.sounds
                val enabled = sounds.enabled
                val events = second as List<WorldEvent>
                if (enabled) {
                    System.currentTimeMillis()
                    val pending = sounds.pending
                    // Only collision events are kept here. Contacts are handled after the impacts
                    // so that the damping below uses contact times from earlier calls.
                    val impacts = ArrayList<ImpactEvent>()
                    for (event in events) {
                        if (event is ImpactEvent) {
                            impacts.add(event)
                        }
                    }
                    val damped = ArrayList<ImpactEvent>(impacts.size)
                    val iterator = impacts.iterator()
                    var contactTimes: LinkedHashMap<ContactEvent, Double>
                    while (true) {
                        val hasNext = iterator.hasNext()
                        contactTimes = sounds.contactTimes
                        if (!hasNext) {
                            break
                        }
                        var impact = iterator.next()
                        val firstBody = impact.first
                        val secondBody = impact.second
                        val contactTime = contactTimes[ContactEvent(firstBody, secondBody)]
                        // Impacts right after the same pair made contact are damped
                        if (contactTime != null) {
                            // With a contact at time 5.000 and an impact at 5.004, the elapsed
                            // time is 0.004, which is inside the window, so an impulse of 3.0
                            // becomes 0.6. An elapsed time that is negative or above 0.01 keeps
                            // the full impulse.
                            val elapsed = now - contactTime
                            if (0.0 <= elapsed && elapsed <= 0.01) {
                                val reduced = 0.2f * impact.impulse
                                val sameFirst = impact.first
                                impact = ImpactEvent(sameFirst, secondBody, reduced)
                            }
                        }
                        damped.add(impact)
                    }
                    // Impacts build up in the shared pending queue across calls until the next 100
                    // ms window plays one of them.
                    pending.addAll(damped)
                    val contacts = ArrayList<ContactEvent>()
                    for (event in events) {
                        if (event is ContactEvent) {
                            contacts.add(event)
                        }
                    }
                    // Once the map holds more than 10 contacts, it is cleared completely rather
                    // than pruned. Older pairs then lose their damping until they touch again.
                    if (contactTimes.size > 10) {
                        contactTimes.clear()
                    }
                    for (contact in contacts) {
                        // A contact pair seen again just moves its time to now.
                        contactTimes[contact] = now
                    }
                    System.currentTimeMillis()
                    pending.size
                    // Plays at most one sound per 100 ms, for the strongest pending impact
                    if (System.currentTimeMillis() - sounds.lastPlayTime > 100) {
                        val pendingIterator = pending.iterator()
                        var soundId: Int? = null
                        var strongestEvent: Any? = null
                        // Finds the largest impulse in the queue. A tie keeps the earlier event,
                        // because a candidate replaces it only when it is strictly larger.
                        if (pendingIterator.hasNext()) {
                            strongestEvent = pendingIterator.next()
                            if (pendingIterator.hasNext()) {
                                var maxImpulse = (strongestEvent as ImpactEvent).impulse
                                do {
                                    val candidate = pendingIterator.next()
                                    val candidateImpulse = (candidate as ImpactEvent).impulse
                                    if (java.lang.Double.compare(maxImpulse, candidateImpulse) < 0) {
                                        strongestEvent = candidate
                                        maxImpulse = candidateImpulse
                                    }
                                } while (pendingIterator.hasNext())
                            }
                        }
                        val strongest = strongestEvent as ImpactEvent?
                        if (strongest != null) {
                            var firstBody = strongest.first
                            val firstSize = SoundPlayer.bodySize(firstBody)
                            var secondBody = strongest.second
                            val minSize = Math.min(firstSize, SoundPlayer.bodySize(secondBody))
                            val referenceSize = sounds.referenceSize
                            // Uses the smaller body's size against the reference. With sizes 0.5
                            // and 0.8, a reference of 1.0 and an impulse of 1.2, the volume is 0.5
                            // × 1.2 = 0.6. With no reference the divisor is `Double.MAX_VALUE`,
                            // which makes the volume almost zero.
                            val sizeRatio = minSize / (referenceSize ?: Double.MAX_VALUE)
                            var volume = strongest.impulse.toFloat() * sizeRatio.toFloat()
                            val level = GameState.get().level
                            if (level.quiet) {
                                volume *= 0.1f
                            }
                            val pair = BodyPair(firstBody, secondBody)
                            val volumeScale = sounds.volumeScale
                            // The scale is kept per ordered pair: (a, b) and (b, a) are different
                            // keys. When the scaled volume goes above 1, the pair's scale becomes
                            // 1 / volume. A volume of 2.5 stores 0.4, so the next equal impact of
                            // that pair plays at exactly 1.
                            val scale = volumeScale[pair] as Float?
                            var scaledVolume = (scale ?: 1f) * volume
                            if (scaledVolume > 1.0) {
                                volumeScale[pair] = 1 / volume
                            }
                            if (scaledVolume > 1f) {
                                scaledVolume = 1f
                            }
                            // Below 0.01 nothing plays. The last play time is still updated and
                            // the queue is still cleared.
                            if (scaledVolume > 0.01) {
                                val firstMaterial = firstBody.material()
                                val paired = Materials.paired
                                // Both bodies of the paired material get one fixed sound. If
                                // either body is of the silent material, `soundId` stays null and
                                // nothing plays. If either body has the edge material, the edge
                                // sound plays.
                                if (firstMaterial == paired && secondBody.material() == paired) {
                                    soundId = sounds.pairedSound
                                } else {
                                    val firstMaterialAgain = firstBody.material()
                                    val silent = Materials.silent
                                    if (firstMaterialAgain != silent && secondBody.material() != silent) {
                                        val bodyMaterial = firstBody.material()
                                        val edge = Surface.edge
                                        if (bodyMaterial != edge.material && secondBody.material() != edge.material) {
                                            // A body inside a compound is swapped for the
                                            // compound's first part, so all parts of one compound
                                            // share one sound entry.
                                            val firstCompound = firstBody.compound()
                                            if (firstCompound != null) {
                                                val part = firstCompound.parts.first() as Body?
                                                if (part != null) {
                                                    firstBody = part
                                                }
                                            }
                                            val secondCompound = secondBody.compound()
                                            if (secondCompound != null) {
                                                val part = secondCompound.parts.first() as Body?
                                                if (part != null) {
                                                    secondBody = part
                                                }
                                            }
                                            val bodySounds = sounds.bodySounds
                                            // Reuses the second body's entry, or else the first
                                            // body's. Otherwise the next round-robin
                                            // index is given to whichever body still lacks one.
                                            if (bodySounds[firstBody] != null || bodySounds[secondBody] != null) {
                                                soundId = bodySounds[secondBody] ?: bodySounds[firstBody]
                                            }
                                            val soundIds = sounds.soundIds
                                            val index: Int
                                            if (soundId != null) {
                                                index = soundId
                                            } else {
                                                // Hands out sound indices in turn. With 4 sound ids
                                                // and `nextSound` at 3, this impact gets index 3 and
                                                // the next new pair gets 0. Both bodies keep this
                                                // index unless they already had one.
                                                index = sounds.nextSound
                                                sounds.nextSound = (index + 1) % soundIds.size
                                                if (!bodySounds.containsKey(firstBody)) {
                                                    bodySounds[firstBody] = index
                                                }
                                                if (!bodySounds.containsKey(secondBody)) {
                                                    bodySounds[secondBody] = index
                                                }
                                            }
                                            // Stored entries are indices into `soundIds`, so a
                                            // reused entry also goes through this lookup.
                                            soundId = (soundIds[index] as Number).toInt()
                                        } else {
                                            soundId = sounds.edgeSound
                                        }
                                    }
                                }
                                if (soundId != null) {
                                    val startTime = System.currentTimeMillis()
                                    // Playback runs on the sound executor, which receives both the
                                    // clamped volume and the unscaled volume along with the event.
                                    val task = PlaySoundTask(sounds, soundId, scaledVolume, volume, strongest, startTime)
                                    sounds.executor.execute(task)
                                }
                            }
                            // Any strongest impact starts a new 100 ms window, even when no sound
                            // was chosen for it.
                            sounds.lastPlayTime = System.currentTimeMillis()
                        }
                        // Whatever was not played is dropped, so only impacts that arrive after
                        // this window can be played next.
                        pending.clear()
                    }
                }
                // Removal events are checked even when sound is off, so the frame watcher is
                // always signalled.
                for (event in events) {
                    if (event is SignalEvent) {
                        world.signaled = true
                    }
                }
                Unit
            }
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
        // Builds a new map with the key set to "true", treating a null map as empty and replacing
        // any earlier value for the key.
        data.userMsgIsShownMap = (data.userMsgIsShownMap ?: emptyMap()) + (key to "true")
    }
}

private var LevelSession.hintPending: Boolean
    get() = hintRequested
    set(value) { hintRequested = value }

// The impact mixer's names (the last branch, which SimulationState.rangeDetected runs): the world is
// the run loop's state, its time the distance run, its sounds the SoundManager with the mixer's
// fields under SoundManager's names; a removed body signals the frame watcher.
private val PhysicsWorld.time get() = distance
private val PhysicsWorld.sounds get() = config
/**
 * Reads and writes the pending flag of the simulator's watcher tracker. It is only ever set to
 * true here.
 */
private var PhysicsWorld.signaled: Boolean
    get() = simulator.watcher.tracker.pending
    set(value) { simulator.watcher.tracker.pending = value }
private val ImpactEvent.first get() = o1
private val ImpactEvent.second get() = o2
private val ImpactEvent.impulse get() = impactSpeed
private val SoundPlayer.pending get() = queue
@Suppress("UNCHECKED_CAST")
private val SoundPlayer.contactTimes get() = pendingPlays as LinkedHashMap<ContactEvent, Double>
private val SoundPlayer.volumeScale get() = activeStreams
@Suppress("UNCHECKED_CAST")
private val SoundPlayer.bodySounds get() = pausedStreams as LinkedHashMap<Body, Int>
private var SoundPlayer.nextSound: Int
    get() = loopCount
    set(value) { loopCount = value }
private val SoundPlayer.referenceSize get() = musicFader
private fun Body.material() = getMaterial()
private fun Body.compound() = getFixture()
private val physics.FixtureData.parts get() = members
// No first-commit line names these; they are read from what is left over. The two sounds loaded
// that nothing else plays; steel on steel rings, rope segments make no sound, a basketball bounces.
private val SoundPlayer.pairedSound get() = fallSoundId
private val SoundPlayer.edgeSound get() = rotateSoundId
private object Materials {
    val paired = MaterialTypes.steel
    val silent = MaterialTypes.nylonRope
}
private object Surface {
    val edge = BallType.BASKETBALL
}
private val BallType.material get() = spec
// The open level; an underwater level plays its impacts muffled.
private object GameState {
    fun get() = com.solderio.global.LevelProgress.activeGame.gameStore
}
private val LevelSession.level get() = levelInfo
private val com.solderio.LevelInfo.quiet get() = isUnderWater
