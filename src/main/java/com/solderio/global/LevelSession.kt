/*
 * Holds the state of one loaded puzzle level and drives it from parsing to completion. loadLevel
 * parses the level text into a physics world, hands it to the simulation's scheduler, fits the
 * viewport, fills the library panel, finds anchor spots and resets the per-level flags; every
 * other method reads the lateinit cameraSettings and levelInfo it assigns, so a level must be
 * loaded first. startRun saves the pre-run world as text in levelData and starts the simulation,
 * and restoreWorld or reloadLevel load such text back. checkGoal detects the win, and
 * levelCompleted counts it once per run through outcomeLock, which each load re-arms. The private
 * extensions, wrapper objects and helper classes below map short names onto members of other
 * classes and carry the spot-grid and group-rotation arithmetic.
 */
package com.solderio.global

import com.solderio.R
import android.util.Log
import app.board.BoardController
import app.board.JsonWriter
import app.board.Placement
import app.board.PlacementFactory
import app.core.MultiAdapter
import app.hint.AnimSpec
import app.hint.HintController
import app.hint.MenuScreen
import app.hint.MenuUtils
import app.hint.NineSquareButton
import app.hint.OvalButton
import app.hint.ProgressBar
import app.hint.SizeHolder
import app.hint.TextEffects
import app.hint.TriangleNode
import app.motion.SimulatorScheduler
import app.render.Identifiable
import app.util.SupportUtils
import app.util2.CoreUtils
import app.util3.Helpers
import com.solderio.LevelLoader
import com.solderio.LoadedLevel
import com.solderio.PImage
import com.solderio.PhysplayUserInfo
import com.solderio.SceneMoveParams
import com.solderio.TargetArea
import geom.CartesianVector
import geom.Shape
import kotlinx.serialization.json.Json
import physics.Body as JointEnd
import physics.Rotation
import world.WorldView
import java.util.concurrent.Semaphore
import app.game.GameFlowCallback
import app.game.BallType as BallMaterial
import physics.Solid as Body
import physics.FontSpec as Material
import physics.ItemPair as PinJoint
import physics.Particle as RigidBody
import physics.ObjectContainer as World
import com.solderio.JointLibObj
import com.solderio.LevelInfo
import com.solderio.LevelSerializer.LevelSer
import com.solderio.LevelSerializer.ObjectsLibrarySer
import app.board.HintRenderer as Aimer
import app.board.HighlightTool as ControlPanel
import app.game.NonEmptyItems as BodyGroup
import app.game.Crypto as Breadcrumbs
import app.game.MainGameActivityHelper as GameController
import app.render.DrawOrderSorter as Hud
import app.game.BoardView as LibraryPanel
import app.game.Logger
import app.game.PuzzleAction
import app.game.SessionStatsFiller
import app.game.TutorialStep as ProgressTracker
import app.game.SoundManager as SoundEngine
import app.game.DelayedStarter as AmbienceTask
import app.render.NumberSticker as SpawnFinder
import app.board.SceneUtils
import app.scene.NodeFactory as BodyFactory
import geom.Circle
import geom.Rectangle as Rect
import geom.Point2 as Vec
import com.solderio.global.ViewTransform as Viewport
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import world.PhysParam as PhysicsParam
import world.LevelData as SceneData
import app.motion.Simulator as Simulation
import app.render.NailInfo as AnchorSpot
import app.render.SingleSource as BodyObject
import app.render.ImageShape as ImageSprite
import app.render.JointShape as JointObject
import app.render.ShapeProvider as SceneObject
import physics.Solid as UserObject
import app.hint.AnimatedItem as Button
import app.board.OverlayState as Overlay
import app.hint.CanvasDrawable as Popup

/**
 * Per-level state for host, which supplies the app data, the simulation loop, file lookup and
 * posting to threads; engine is the sound state that each load clears and each beginLevel resets.
 */
class LevelSession(
    @JvmField val engine: SoundEngine,
    @JvmField val host: GameController
) {

    /**
     * isInTimeWindow measures elapsed time from this value.
     */
    var startTime: Long = 0L
    /**
     * Cleared by each loadLevel and set by levelCompleted.
     */
    @JvmField var resultShown = false
    /**
     * Stamped at the start of each loadLevel, before the world is built, and read through
     * loadTimeMs.
     */
    var loadTime: Long = 0L
    var pausedByUser = false
    /**
     * Cleared by every loadLevel.
     */
    var hintRequested = false
    /**
     * Text of the level as last loaded; startRun replaces it with the world just before the run,
     * so restoreWorld brings that state back and checkGoal exports the placed pieces from it.
     */
    var levelData: String? = null
    /**
     * Assigned first in loadLevel; refreshTargets checks isInitialized before use, but most other
     * methods read it directly and throw if no level has been loaded.
     */
    lateinit var cameraSettings: Viewport
    lateinit var levelTitle: String
    @JvmField val hudState = Hud()
    /**
     * Set by trackRemovals to the first tracked object that left the world, with the time it was
     * noticed.
     */
    @JvmField var pendingRemoval: ObjWithTime? = null
    /**
     * Backing field of the private selectedObject alias; select writes it.
     */
    @JvmField var selectedTarget: SceneObject? = null
    var isFinished = false
    /**
     * Reset to 0.0 on every load.
     */
    var spawnAngle: Double = 0.0
    /**
     * Copied from the level's stored context on each load.
     */
    var attemptsNum: Int = 0
    /**
     * Used as the viewport's screen width; updateViewport narrows it by the open library panel,
     * and getHalfZoom halves it.
     */
    @JvmField var zoom = 0f
    /**
     * Screen height for the viewport, read through viewHeight.
     */
    @JvmField var baseHeight = 0f
    /** The last body id handed out (Java callers read and write it as simulatedSteps). */
    var lastBodyId: Long
        get() = simulatedSteps
        set(value) { simulatedSteps = value }
    /**
     * Static body built from the level's target area, or null when the level has none;
     * activeTargetBody returns it while the simulation is paused.
     */
    var targetBody: RigidBody? = null
    /**
     * A copy of targetBody made by GameState.prepare, returned by activeTargetBody while a run
     * steps.
     */
    var targetBodyCopy: Body? = null
    /**
     * Assigned in loadLevel before applyPhysics and the rest of the load read it.
     */
    lateinit var levelInfo: LevelInfo
    /**
     * Mirrors the stored points; updatePoints writes both together.
     */
    @JvmField var points = 0
    /** The loaded level's name (Java reads and writes it as currentLevelPath). */
    @JvmField var currentLevelPath: String? = null
    /**
     * Alias over currentLevelPath; levelName falls back to a fixed name and logs an error when it
     * is null.
     */
    var loadedLevelName: String?
        get() = currentLevelPath
        set(value) { currentLevelPath = value }
    /**
     * Cleared on each load and by resetScene.
     */
    @JvmField var pendingTarget: SceneObject? = null
    /**
     * Selection saved across a run: a body id as text or "j" plus a joint's index in levelObjects;
     * startRun writes it, loadLevel uses it to reselect after the world is restored, and select or
     * beginLevel clear it.
     */
    var selectedId: String? = null
    /**
     * Top-left corner of the visible area saved at run start for a movable scene without a sensor;
     * loadLevel moves the camera back there, and drops it when the new level's scene is not
     * movable.
     */
    var cameraOffset: Vec? = null
    /**
     * Private alias, so select and loadLevel read the same field that public callers see as
     * selectedTarget.
     */
    private var selectedObject: SceneObject?
        get() = selectedTarget
        set(value) { selectedTarget = value }

    /**
     * The library panel of pieces to place; loadLevel fills it from the parsed library and opens
     * it when there is anything to place.
     */
    @JvmField val worldObjects = LibraryPanel(this)
    /**
     * Popups on screen; setUiControls replaces them with at most one, while startRun adds and
     * later removes timed labels through the messages alias.
     */
    @JvmField var uiControls: List<Popup> = emptyList()
    @JvmField val aimer = Aimer(this)
    @JvmField val selectionHandler = ControlPanel(this)
    /**
     * Built by loadLevel only from images whose files exist, each sized against the visible width.
     */
    @JvmField var imageSprites: List<ImageSprite> = emptyList()
    @JvmField val removedObjects = LinkedHashSet<Any>()
    /**
     * Cleared on each load.
     */
    @JvmField var overlay: Overlay? = null
    /** The level's hint state, made per level (PuzzleAction); off while a run is shown. */
    @JvmField var hintController: HintController? = null
    /**
     * At most one item at a time, through setHudItems.
     */
    @JvmField var hudItems: List<Button> = emptyList()
    /**
     * The level's joint objects, in the order of levelInfo's joints; that index forms the "j" ids
     * in selectedId.
     */
    @JvmField var levelObjects: List<JointObject> = emptyList()
    /**
     * False while a run steps; setSimulating keeps it the inverse of the running state.
     */
    @JvmField var editing = true
    /** The help page shown, null when none; AnimatedItem release and the help flow clear it. */
    @JvmField val progressTracker = ProgressTracker(this)
    /**
     * beginLevel appends the current level text, so earlier texts can be loaded again.
     */
    @JvmField val levelHistory = ArrayList<String>()
    val cache = LinkedHashMap<Any, Any>()
    /**
     * beginLevel sets it to the current time, and skipScene moves it back 7000 ms so the intro
     * pan's window has already passed.
     */
    @JvmField var lastStartMs: Long = System.currentTimeMillis()
    /** What the placement check (updateSelection) finds misplaced; a run starts only when it is empty. */
    @JvmField val selectedObjects = LinkedHashSet<Any>()
    @JvmField var levelKey = ""
    val gridSpawn: Lazy<ArrayList<Vec>> = lazy { ArrayList<Vec>() }
    /**
     * Read through levelLoaded and isVisible; loadLevel sets it to true.
     */
    @JvmField var loaded = true
    /**
     * Cleared by loadLevel once it holds more than 400 entries in total, and cleared again by each
     * updateViewport.
     */
    @JvmField val simulator = ImageCache(host)
    /**
     * Anchor spots from loadLevel, keyed by the id of the body each spot lies on.
     */
    @JvmField var objectsById: Map<Long, List<AnchorSpot>> = emptyMap()
    @JvmField val highlightedJoints = LinkedHashSet<Identifiable>()
    /**
     * Command log; refreshState acts only on its last entry.
     */
    @JvmField val snapshotHistory = ArrayList<SimulCommand>()
    @JvmField var hintObjects: List<JointObject> = emptyList()
    @JvmField var simulatedSteps: Long = 0L
    /**
     * Stamped when a run starts.
     */
    @JvmField var sceneStartTime: Long = 0L
    /** A movable scene is moving: GestureHandler2 then drops the tap-anywhere target. Nothing sets it in this tree. */
    @JvmField var sceneMoving = false
    /**
     * Cleared on load and set once a completion has been counted.
     */
    @JvmField var levelEnded = false
    /** Taken by the first outcome (win or give-up) of a run, so only one is shown. */
    @JvmField val outcomeLock = Semaphore(1)
    /** The app's version as the settings hold it (PuzzleAction's answer for an index without a case). */
    @JvmField var lazyLayout: Lazy<Long> = lazy { host.appData().versionCode ?: 0L }
    /** Board gestures: the drag overlay over the pieces being moved. */
    @JvmField val dragOverlay = BoardController(this)
    /** Pieces may be moved on the board (the move handler takes part in the gestures). */
    @JvmField var moveEnabled = true
    /** The in-level HUD: the top toolbar, the play button, the stop button and the run's time bar. */
    @JvmField val menuScreen = MenuScreen(this, host.shakeSensorReader != null)
    /**
     * Its active flag is on while a level is loaded and no run steps; skipScene triggers it
     * through update.
     */
    @JvmField val playButton = TriangleNode(this)
    @JvmField val stopButton = LevelBehaviour(this)
    @JvmField val progressBar = ProgressBar(this)
    /** The level-number badge, at the first spot where it touches no static body, target or image. */
    @JvmField var sticker: SpawnFinder? = null
    /** The loaded scene's forces, written back with the level. */
    @JvmField var sceneForces: Map<String, physics.Shape> = emptyMap()
    /**
     * Private alias over uiControls, so the timed labels in startRun and setUiControls change the
     * same list.
     */
    private var messages: List<Popup>
        get() = uiControls
        set(value) { uiControls = value }
    /**
     * Local names over other fields: activeObjects is the placement check's set, activeState is
     * the sound engine and viewHeight is the screen height.
     */
    private val activeObjects get() = selectedObjects
    private val activeState get() = engine
    private val viewHeight get() = baseHeight
    private var levelLoaded: Boolean
        get() = loaded
        set(value) { loaded = value }

    /**
     * Appends two fixed strings to the Breadcrumbs scratch buffers, then reads the stored points.
     */
    init {
        Breadcrumbs.scratchB.append("KdlI")
        Breadcrumbs.scratchC.append("2skdo")
        // The player's points as stored (the level list shows them before any level is loaded).
        points = host.appData().points
    }

    /**
     * An oval "Ok" button at vertical position 0.5 with default scale 0.8; onClick receives the
     * click argument.
     */
    fun okButton(scale: Float = 0.8f, onClick: (Any?) -> Unit): Button {
        val y = 0.5f
        return OvalButton("Ok", this, scale, y, 0.035f, true, null, null, null, false, onClick)
    }

    /**
     * Time at which the current level's load started, in milliseconds since the epoch.
     */
    val loadTimeMs: Long get() = loadTime

    /** The viewport and the library panel follow the screen size (a new surface or a resize). */
    fun refreshTargets() {
        // Before the first level load cameraSettings is still unassigned, and relayout would throw
        // UninitializedPropertyAccessException.
        if (::cameraSettings.isInitialized) {
            relayout()
        }
    }

    /**
     * Relays out when a level is loaded and then forces the next frame to draw at once.
     */
    fun refresh() {
        refreshTargets()
        markDirty(this)
    }

    /**
     * Acts on the last command of the log: startSimul starts a run, stopSimul stops it and brings
     * back the world as it was before the run.
     */
    fun refreshState() {
        // An empty log gives null here, so only a redraw is asked for.
        when (snapshotHistory.lastOrNull()) {
            SimulCommand.startSimul -> startRun()
            SimulCommand.stopSimul -> beforeStop(this)
            else -> markDirty(this)
        }
    }

    /** Drops the selection once its object has left the level (a removed joint or body). */
    fun updateSelection() {
        // A joint counts as gone when it is no longer in levelObjects; a body counts as gone when
        // no placed user object still holds the very same shape instance (reference equality, not
        // an equal shape).
        val target = selectedTarget
        if (target is JointObject && target !in levelObjects ||
            target != null && target !is JointObject && userObjects().none { it.shape === target.shape }
        ) {
            select(null)
        }
        // The placement check (GameFlowCallback's last branch) fills selectedObjects while the board
        // is edited (idle: no run steps).
        if (getSimulation().idle) GameFlowCallback(10, selectedObjects, this).invoke(null)
        markDirty(this)
    }

    /** Places the aim again for the selected object, after the view moved. */
    fun updateAimTargets() {
        // Calling select again with the same target recomputes the aim's angle and the panel's
        // side from the current viewport.
        select(selectedTarget)
    }

    /**
     * A double tap on the stopped board: skips the intro pan (SceneUtils.updateCameraPan runs only
     * within 4.7 s of lastStartMs), the way LevelProgress does while the help label shows, and
     * starts the run as the play button does.
     */
    fun skipScene() {
        // 7000 ms is past the 4.7 s window, so the pan stops at once.
        lastStartMs = System.currentTimeMillis() - 7000
        playButton.update()
    }

    /** Runs action at once while no run steps; otherwise it stops the run and runs it after. */
    fun runWhenIdle(action: () -> Any?) {
        // idle is the simulation's paused flag through the paused alias, so this is true whenever
        // no run steps.
        if (getSimulation().idle) {
            action()
        } else {
            // action runs on the main thread only after the simulation thread has paused and
            // resetScene has run.
            stopSimulation { host.postOnMain(action) }
        }
    }

    /** While simulating the player cannot edit the level. */
    fun setSimulating(simulating: Boolean) {
        // Editing and the play button are both the opposite of the running state.
        editing = !simulating
        playButton.active = !simulating
    }

    /** The sound button's restart of the helper's startMusic: only while the music is switched on. */
    fun startMusic() {
        // Only the host's music is restarted; nothing happens while music is switched off.
        if (engine.musicEnabled) host.startMusic()
    }

    /**
     * Only asks for a redraw; the world is not rebuilt.
     */
    fun invalidateScene() {
        markDirty(this)
    }

    /**
     * Builds the whole level from its text: the world and physics parameters, the viewport, the
     * library panel, the target body, anchor spots, joints and images; then it resets per-run
     * flags and HUD and restores the selection. With fresh set it also tilts the library items by
     * a seed taken from the text and relays out through the scheduler. It does not pause a running
     * simulation itself; loadLevelWithCallback does that.
     */
    fun loadLevel(data: String, fresh: Boolean) {
        // One factory numbers every body the parse makes, including the target body, so its
        // counter afterwards gives the last id used.
        val factory = BodyFactory()
        val parsed = LevelCodec.parse(data, factory)
        val scene = parsed.scene
        val bounds = scene.bounds
        val sceneWidth = bounds.width
        val move = parsed.info.sceneMove
        val sceneHeight = if (move != null && move.followBodies) {
            scene.bodies.minOf { it.shape().minY() } - parsed.scene.bounds.width
        } else {
            bounds.top
        }
        // A new world replaces the old one; the bodies are added only after the physics parameters
        // are applied.
        val world = World(sceneWidth, sceneHeight)
        levelInfo = parsed.info
        applyPhysics(parsed.info)
        loadTime = System.currentTimeMillis()
        world.addAll(parsed.scene.bodies)
        // The scene's forces stay with the world, and serializeLevel writes them back.
        sceneForces = parsed.scene.joints
        // The scheduler's container is swapped and its snapshot refreshed in full, so the next
        // frame shows only the new bodies.
        simulation().runner.world = world
        simulation().runner.reset(true)
        val screenWidth = zoom
        val screenHeight = viewHeight
        // Bodies still in the library count too, so the margin also suits pieces the player has
        // not placed yet.
        val libraryBodies = ArrayList<Body>()
        for (item in parsed.library.items) {
            libraryBodies.addAll(LevelOps.asBodyGroup(item)?.bodies ?: emptyList())
        }
        val allBodies = parsed.scene.bodies + libraryBodies
        // Largest radius among bodies whose material resolves to a ball type; these shapes are
        // cast to Circle.
        val maxBallRadius = allBodies.mapNotNull { body ->
            if (body.material() is BallMaterial) (body.shape() as Circle).radius else null
        }.maxOrNull()
        // Smallest density among bodies reporting a FontSpec material, scaled by 10000.
        val minDensity = allBodies.mapNotNull { body ->
            val kind = body.material()
            if (kind is Material) kind.density * 10000.0 else null
        }.minOrNull()
        // The margin is the smaller of a quarter of the largest ball radius and half the scaled
        // density. Example: radius 0.4 gives 0.1, density 0.00005 gives 0.5 / 2 = 0.25, so the
        // margin is 0.1. With no balls the ball term is 0; with no FontSpec bodies the density
        // term is Double.MAX_VALUE / 2, so the ball term wins.
        val ballMargin = (maxBallRadius ?: 0.0) / 4
        val densityMargin = (minDensity ?: Double.MAX_VALUE) / 2
        val margin = if (ballMargin > densityMargin) densityMargin else ballMargin
        val levelBounds = parsed.scene.bounds
        // The level bounds serve as both the visible area and the full bounds until fitViewport
        // adjusts them.
        cameraSettings = GameUtils.fitViewport(
            Viewport(screenWidth, screenHeight, 0.0f, 0.0f, margin, levelBounds, levelBounds, screenWidth)
        )
        val moveParams = parsed.info.sceneMove
        // A saved offset is kept only for a scene that can move; otherwise the camera stays where
        // fitViewport put it.
        if (moveParams == null || !moveParams.isMovable()) {
            cameraOffset = null
        }
        val offset = cameraOffset
        if (offset != null) {
            cameraSettings = CameraOps.moveTo(cameraSettings, offset.x, offset.y)
        }
        worldObjects.load(parsed.library.items)
        // The panel opens when there are library pieces or joints to place, and is left as it is
        // otherwise.
        if (worldObjects.libObjects.isNotEmpty() || parsed.info.joints.isNotEmpty()) {
            val panel = worldObjects
            if (!panel.isOpen) {
                panel.toggle()
            }
        }
        // Sound state from the previous level is cleared: the loop count and the playing, queued,
        // recent and looped lists.
        val sound = activeState
        sound.activeCount = 0
        sound.playing.clear()
        sound.queued.clear()
        sound.recent.clear()
        sound.loops.clear()
        // Releases the touch router's level-complete lock so the new level takes touches.
        GameState.completionFlag = false
        levelLoaded = true
        val worldBodyCount = simulation().runner.bodies().size
        var libraryBodyCount = 0
        for (item in worldObjects.libObjects) {
            libraryBodyCount += LevelOps.asBodyGroup(item)?.bodies?.size ?: 43
        }
        // The seed depends only on the number of world bodies and library bodies, with 43 counted
        // for each item that is not a body group, so the same level gets the same random sequence
        // on every load.
        val seed = worldBodyCount + libraryBodyCount
        sticker = SpawnFinder(Random(seed), this)
        spawnAngle = 0.0
        // The target area becomes a static rectangle body from the same factory, so it takes the
        // next id after the scene and library bodies.
        val area = parsed.info.targetArea
        val target = if (area != null) {
            val rect = Rect(area.left, area.top, area.height, area.width, 1.5707963267948966)
            factory.create(rect, null, true, Rotation(area.density * 0.0001), 0.0)
        } else {
            null
        }
        targetBody = target
        // The run works on this copy, so the original keeps the target's place for the paused
        // board.
        targetBodyCopy = if (target != null) GameState.prepare(listOf(target)).first() else null
        // Creates the hint controller now or retries every three seconds until the game's view
        // exists.
        initHud()
        // The last id the factory gave (scene, library and target): bodies made later, a piece
        // taken from the library or a chain's links, are numbered after it.
        simulatedSteps = factory.counter - 1

        // Anchor spots at joint points and on static bodies, grouped by body id.
        val worldBodies = simulation().runner.bodies().toList()
        val visible = cameraSettings.visible
        val jointSpots = ArrayList<AnchorSpot>()
        for (body in worldBodies) {
            val anchors = body.joints().mapNotNull { it.anchor() }
            jointSpots.addAll(anchors.map { point ->
                if (body.tag()?.name == "threadDouble") {
                    AnchorSpot(point, body.width, body)
                } else {
                    AnchorSpot(point, visible.width / 80 * 0.0001, body)
                }
            })
        }
        val staticSpots = ArrayList<AnchorSpot>()
        // Static rectangles get a grid of spots along their edges, static circles one spot at
        // their centre, and other shapes none.
        for (body in worldBodies.filter { it.isStatic() }) {
            val rect = body.shape() as? Rect
            val spots: List<AnchorSpot> = if (rect != null) {
                // Rectangle spots are made when the rectangle lies below the visible top with its
                // lower bound past the top by more than a tenth of the visible width, or when the
                // current level's scene follows its bodies.
                if (!(rect.maxY() > 0.1 * visible.width + visible.top && rect.minY() > visible.top) &&
                    Sessions.current().levelInfo.sceneMove?.followBodies != true
                ) {
                    emptyList()
                } else {
                    // Example: a visible width of 20 gives a step of 2 and a pad of 0.4 inward
                    // from each side.
                    val step = visible.width / 10
                    val pad = step / 5
                    // Example: a rectangle 10 wide, with step 2 and pad 0.4, has an inner length
                    // of 9.2, which rounds to 5 steps of 1.84.
                    val stepAlongHeight = Grid.spacing(pad, step, rect.height())
                    val stepAlongWidth = Grid.spacing(pad, step, rect.width())
                    val cos = cos(rect.angle())
                    val sin = sin(rect.angle())
                    // Steps that fit into the inner length, truncated; in the example 9.2 / 1.84
                    // gives 5, so indices 0 to 5 give six spots along the width.
                    val countAlongHeight = ((rect.height() - 2 * pad).coerceAtLeast(0.0) / stepAlongHeight).toInt()
                    val countAlongWidth = ((rect.width() - 2 * pad).coerceAtLeast(0.0) / stepAlongWidth).toInt()
                    // A rectangle smaller than one step both ways gets a single spot at its
                    // centre.
                    val spotPoints = if (rect.width() < step && rect.height() < step) {
                        listOf(Grid.pointOn(rect, cos, sin, rect.width() / 2, rect.height() / 2))
                    } else if (rect.width() < step) {
                        (0..countAlongHeight).map {
                            Grid.pointOn(rect, cos, sin, rect.width() / 2, it * stepAlongHeight + pad)
                        }
                    } else if (rect.height() < step) {
                        (0..countAlongWidth).map {
                            Grid.pointOn(rect, cos, sin, it * stepAlongWidth + pad, rect.height() / 2)
                        }
                    } else {
                        (0..countAlongWidth).flatMap {
                            val along = it * stepAlongWidth + pad
                            listOf(
                                Grid.pointOn(rect, cos, sin, along, pad),
                                Grid.pointOn(rect, cos, sin, along, rect.height() - pad)
                            )
                        } + (1 until countAlongHeight).flatMap {
                            val along = it * stepAlongHeight + pad
                            listOf(
                                Grid.pointOn(rect, cos, sin, pad, along),
                                Grid.pointOn(rect, cos, sin, rect.width() - pad, along)
                            )
                        }
                    }
                    spotPoints.map { AnchorSpot(it, 0.0, body) }
                }
            } else {
                // A static circle gives one spot at its centre.
                val circle = body.shape() as? Circle
                if (circle != null) {
                    listOf(AnchorSpot(LevelChecks.centerOf(circle), 0.0, body))
                } else {
                    emptyList()
                }
            }
            staticSpots.addAll(spots)
        }
        // Joint spots and static-body spots are merged, then grouped by the id of the body they
        // belong to.
        objectsById = (jointSpots + staticSpots).groupBy { it.body.id }
        applyPhysics(parsed.info)
        // Hints are on again for the new level; startRun turns them off while a run steps.
        hintController?.enabled = true
        // Each joint object updates its endpoints against the scheduler's current world.
        val jointObjects = parsed.info.joints.map { JointObject(it) }
        levelObjects = jointObjects
        for (jointObject in jointObjects) {
            jointObject.attach(simulation().runner)
        }
        // Images whose files are missing are dropped here, and serializeLevel drops them the same
        // way.
        val images = parsed.info.images.filter { host.file(it.path).exists() }
        imageSprites = images.map { ImageSprite(it, cameraSettings.visible.width.toFloat().toDouble()) }
        levelKey = getLevelName()
        // Seeded with the text's hashCode, so the same level text always gives the same tilts.
        if (fresh) {
            // Give library items a tilt seeded by the level data.
            val panel = worldObjects
            val random = Random(data.hashCode())
            for (item in panel.libObjects) {
                // spread lies in [-1, 1), so tilt lies within plus or minus an eighth of a turn
                // (pi/8).
                val spread = random.nextDouble(-1.0, 1.0)
                val tilt = 0.39269908169872414 * spread
                val jointObject = if (item is JointLibObj) JointObject(item) else null
                val shape = jointObject?.shape ?: LevelOps.asBodyGroup(item)?.bodies?.singleOrNull()?.shape()
                if (shape != null) {
                    if (shape is Rect) {
                        // A rectangle more than three times wider than tall gets minus its own
                        // angle plus a quarter turn plus tilt; one more than three times taller
                        // gets minus its own angle plus tilt; any other gets spread times a
                        // quarter turn minus its own angle. Example: a 4 by 1 bar at angle 0 with
                        // spread 0.5 gives pi/2 + pi/16, and the shape is rotated by the negative
                        // of that.
                        val angle = if (shape.width() / shape.height() > 3.0) {
                            -shape.angle() + 1.5707963267948966 + tilt
                        } else if (!(shape.height() / shape.width() > 3.0)) {
                            spread * 1.5707963267948966 + -shape.angle()
                        } else {
                            -shape.angle() + tilt
                        }
                        shape.rotate(-angle)
                        // After a joint's shape turns, its endpoints are recomputed against the
                        // world.
                        jointObject?.attach(panel.session.simulation().runner)
                    }
                } else {
                    // Items with no single shape are multi-body groups, which are turned as one
                    // outline about its centre.
                    val group = LevelOps.asBodyGroup(item)
                    if (group != null) {
                        val groupBodies = group.bodies
                        val shapes = groupBodies.map { it.shape() }
                        val outline = ShapeGroup(shapes)
                        val spanX = outline.maxX() - outline.minX()
                        val spanY = outline.maxY() - outline.minY()
                        // The direction from the last body's centre to the first takes the sign of
                        // each axis times the group's span on that axis, then adds a quarter turn
                        // and the tilt. Example: first body up and right of the last gives
                        // atan2(spanY, spanX) + pi/2 + tilt.
                        val angle = atan2(
                            sign(shapes.first().center().y - shapes.last().center().y) * spanY,
                            sign(shapes.first().center().x - shapes.last().center().x) * spanX
                        ) + 1.5707963267948966 + tilt
                        outline.rotate(angle)
                        for (body in groupBodies) {
                            for (joint in body.joints()) {
                                // For each joint, the end attached to this body is chosen (the
                                // first end when no second end exists), and its stored angle drops
                                // by the group's turn so it stays aligned with the turned shapes.
                                val pin = joint as PinJoint
                                var end = pin.start
                                val other = pin.end
                                if (other != null) {
                                    if (end.body !== body) {
                                        end = other
                                    }
                                    end.angle -= angle
                                } else {
                                    end.angle -= angle
                                }
                            }
                        }
                    }
                }
            }
            // The panel lays its items out again after they were turned.
            panel.arrange()
        }
        // While paused, tracked objects no longer in the world are dropped, and the first one
        // dropped is recorded.
        trackRemovals()
        relayout()
        // Clears the camera's pending pan target left over from the previous level.
        CameraOps.lastTouch = null
        markDirty(this)
        isFinished = false
        setHudItems(null)
        progressTracker.show(null)
        setUiControls(null)
        editing = true
        hintRequested = false
        resultShown = false
        // A new level (or a restored world) may end again: one outcome per run.
        levelEnded = false
        // The play button is live while a level is loaded and nothing runs.
        playButton.active = true
        // Draining and then releasing leaves exactly one permit, whether the previous run used its
        // permit or not.
        outcomeLock.drainPermits()
        outcomeLock.release()
        select(null)
        pendingTarget = null
        // Attempts come from the stored context, so they carry over between sessions.
        attemptsNum = levelContext.attemptsNum
        // The image cache is cleared once its four maps together hold more than 400 entries.
        if (simulator.size > 400) {
            simulator.clear()
        }
        PhysicsParam.underwaterEnabled.value = if (levelInfo.underwater) 1.0 else 0.0
        // On the level named "lev37.ps", outside replay, with the help prompt switched on, a help
        // item is put on the HUD.
        if (!host.isReplay && getLevelName() == "lev37.ps" && host.appData().isPromptHelp == true) {
            setHudItems(NineSquareButton(this, 0.2f))
        }
        // After a restore, the saved id reselects the same joint or piece; a "j" id matches a
        // joint's index, any other id is compared with the first body id of each placed object
        // that has a library index.
        if (selectedObject == null) {
            val id = selectedId
            if (id != null) {
                val joint = levelObjects.filterIndexed { index, _ -> id == "j$index" }.firstOrNull()
                if (joint != null) {
                    select(joint)
                }
                val userObject = userObjects().firstOrNull { candidate ->
                    candidate.bodies().first().id.toString() == id &&
                        candidate.bodies().first().userInfo()?.selectable == true
                }
                if (userObject != null) {
                    select(BodyObject(userObject))
                } else {
                    selectedId = null
                }
            }
        }
        // levelData now holds exactly the text just loaded, which restoreWorld and checkGoal read
        // later.
        overlay = null
        levelData = data
        // Relayout is run again through the scheduler, after the tilted library items are
        // arranged, and the frame is redrawn.
        if (fresh) {
            val afterSettle: () -> Unit = { relayout() }
            simulation().runner.runLocked(Priority(3)) {
                afterSettle()
                markDirty(this)
            }
        }
    }

    /**
     * With waitForStop set and a run stepping, the simulation thread pauses first and the level
     * loads after; otherwise an error is logged with a stack trace when a run is stepping, and the
     * level loads at once either way. onDone follows the load in both cases.
     */
    fun loadLevelWithCallback(
        data: String,
        fresh: Boolean = false,
        waitForStop: Boolean = false,
        onDone: () -> Unit = {}
    ) {
        if (waitForStop && !simulation().paused) {
            val sim = simulation()
            sim.runner.whenReady({ sim.paused = true }, {
                loadLevel(data, fresh)
                onDone()
            })
            return
        }
        if (!simulation().paused) {
            LOG.error("world restore while simul is running", Exception())
        }
        loadLevel(data, fresh)
        onDone()
    }

    /** Back to the world as it was when the run started (the text saved by startRun). */
    fun restoreWorld() {
        // Nothing happens when no level text is stored. The load waits for the run to pause, then
        // editing is re-enabled on the main thread.
        val data = levelData ?: return
        loadLevelWithCallback(data, false, true) {
            host.postOnMain { setSimulating(false); markDirty(this) }
        }
    }

    /**
     * Rebuilds the viewport for the current screen and panel, clears the image cache, then places
     * the level-number badge.
     */
    fun updateViewport() {
        val current = cameraSettings
        val panel = worldObjects
        // Example: a width of 1000 with an open panel of fraction 0.25 leaves 750 for the board.
        val width = zoom * (1 - (if (panel.isOpen) panel.openFraction else 0.0f))
        cameraSettings = GameUtils.fitViewport(
            Viewport(
                width, viewHeight, current.insetX, current.insetY, current.margin,
                current.visible, current.bounds, width
            )
        )
        eventHandler.refresh()
        val finder = sticker
        if (finder != null) {
            val session = finder.session
            // Each (col, row) cell becomes a world point: x = col * width / 10 + left and y = row
            // * width / 2.05 / 10 + top. Example: bounds 20 wide at (0, 0), cell (3, 2) gives (6,
            // 1.95).
            val candidates = finder.cells.map { (col, row) ->
                val bounds = session.cameraSettings.bounds
                Vec(col * bounds.width / 10 + bounds.left, row * bounds.width / 2.05 / 10 + bounds.top)
            }
            val shift = finder.offset
            // The candidate list is rotated by offset; with offset 2, [a, b, c, d] becomes [c, d,
            // a, b].
            val ordered = candidates.drop(shift) + candidates.take(shift)
            val imageRects = session.imageSprites.map { it.rect }
            // The badge is a tenth of the bounds wide, and its height keeps the bitmap's aspect
            // ratio.
            val spotWidth = session.cameraSettings.bounds.width * 0.1f
            val bitmap = finder.bitmap()
            val spotHeight = bitmap.height * spotWidth / bitmap.width
            // Obstacles are the static bodies plus whichever target body is active for the current
            // run state.
            var obstacles: List<Body> = session.simulation().runner.bodies().filter { it.isStatic() }
            val target = session.activeTargetBody()
            if (target != null) {
                obstacles = obstacles + target
            }
            // First candidate whose four corners touch neither a static body nor an image.
            finder.found = ordered.firstOrNull { origin ->
                val corners = listOf(
                    origin,
                    origin.plusX(spotWidth),
                    Vec(origin.x, origin.y - spotHeight),
                    origin.plusX(spotWidth).let { Vec(it.x, it.y - spotHeight) }
                )
                val viewport = session.cameraSettings
                corners.none { corner ->
                    obstacles.any { viewport.hits(it, corner, false) } || imageRects.any { it.contains(corner) }
                }
            }
        }
    }

    /**
     * The viewport width depends on whether the panel is open, and the panel's arrangement depends
     * on the viewport, so the viewport is computed both before and after arranging.
     */
    fun relayout() {
        updateViewport()
        worldObjects.arrange()
        updateViewport()
    }

    /**
     * Empties the placement check's set, then with full closes an open panel, sets the music fader
     * from the moving bodies, redraws and clears the selection.
     */
    fun resetScene(full: Boolean) {
        activeObjects.clear()
        if (full) {
            val panel = worldObjects
            if (panel.isOpen) {
                panel.toggle()
                relayout()
            }
        }
        if (full) {
            val sound = activeState
            val runner = simulation().runner
            // A failure while copying the body list is logged as a warning and an empty list is
            // used, which leaves the fader null.
            val result = runCatching { Snapshots.copy(runner.world.bodies()) }
            val error = result.exceptionOrNull()
            if (error != null) {
                Log.w("SOLDERIO", "forReadSafe, " + error.message)
            }
            val bodies = result.getOrNull() ?: emptyList()
            // The fader becomes the largest remaining ratio among non-static bodies, or null when
            // there are none.
            sound.musicFader = bodies.filter { !it.isStatic() }.maxOfOrNull { SoundEngine.remainingRatio(it) }
        }
        invalidateScene()
        select(null)
        pendingTarget = null
    }

    /**
     * Marks the start of play on a level: the start time, the stored time-spent stamp, the points,
     * and a history entry.
     */
    fun beginLevel() {
        lastStartMs = System.currentTimeMillis()
        val controller = host
        // No stored level key means no time-spent stamp is written.
        val key = Sessions.levelKeyOf(controller)
        if (key != null) {
            controller.appData().forLevel(key)?.timeSpentLastUpdateTs = System.currentTimeMillis()
        }
        selectedId = null
        cameraOffset = null
        // The session shows the player's points as stored.
        points = controller.appData().points
        val data = levelData
        if (data != null) {
            levelHistory.add(data)
        }
        // Pending sounds are flushed before the underwater ambience may start.
        activeState.reset()
        startAmbience()
    }

    /**
     * Writes the level back as JSON: the given bodies with the viewport bounds and the forces
     * (sceneForces when jointMap is null), the library items, and levelInfo with the current
     * joints and only the images whose files exist.
     */
    fun serializeLevel(bodies: List<Body>, jointMap: Map<String, physics.Shape>?): String {
        val scene = SceneData(bodies, cameraSettings.bounds, jointMap ?: sceneForces)
        val items = worldObjects.libObjects
        val info = levelInfo
        val jointLibs = levelObjects.map { it.libObj }
        val images = levelInfo.images.filter { host.file(it.path).exists() }
        val updatedInfo = info.copy(images = images, jointObjs = jointLibs)
        val tree = LevelCodec.tree
        val sceneJson = tree.encodeTree(scene)
        val json = LevelCodec.json
        val serializer: KSerializer<LevelSer> = LevelSer.serializer()
        // Body groups are written as scene trees and joint library objects as JSON; any other item
        // type throws NoWhenBranchMatchedException.
        val library = items.map { item ->
            when (item) {
                is BodyGroup -> tree.encodeTree(SceneData(item.bodies, cameraSettings.bounds, emptyMap()))
                is JointLibObj -> json.encodeToJsonElement(JointLibObj.serializer(), item)
                else -> throw NoWhenBranchMatchedException()
            }
        }
        return json.encodeToString(serializer, LevelSer(sceneJson, ObjectsLibrarySer(library), updatedInfo))
    }

    /**
     * Replaces the HUD items with just this one, or with none when item is null.
     */
    fun setHudItems(item: Button?) {
        hudItems = if (item != null) listOf(item) else emptyList()
    }

    fun setUiControls(popup: Popup?) {
        messages = if (popup != null) listOf(popup) else emptyList()
    }

    /**
     * Sets the selection and, for a non-null target, places the aimer and the action panel; null
     * only clears.
     */
    fun select(target: SceneObject?) {
        selectedObject = target
        if (target != null) {
            val aim = aimer
            aim.angle = 0.0
            val session = aim.session
            // The aimer probes to the right (angle 0) and to the left (pi); when either probe
            // finds no point the aimer stays pointing left.
            aim.distance = AimHit.reach(session, target, 1.0f)
            val visible = session.cameraSettings.visible
            val rightHit = AimHit.of(aim)?.point
            aim.angle = 3.141592653589793
            val leftHit = AimHit.of(aim)?.point
            if (leftHit != null && rightHit != null) {
                val left = visible.left
                val width = visible.width
                val rightX = rightHit.x
                // Left is chosen when the right probe lands beyond 95 % of the visible width;
                // otherwise right is chosen when the left probe lands within 3 % of the left edge;
                // otherwise the side whose probe is farther from the centre wins, with left on a
                // tie. Example: left 0, width 10, right hit at 7 and left hit at 2 are 2 and 3
                // from the centre, so left.
                aim.angle = if (rightX > 0.95 * width + left) {
                    3.141592653589793
                } else {
                    val leftX = leftHit.x
                    if (!(leftX < 0.03 * width + left)) {
                        val half = width / 2
                        if (!(abs(rightX - (left + half)) > abs(leftX - (half + visible.left)))) {
                            3.141592653589793
                        } else {
                            0.0
                        }
                    } else {
                        0.0
                    }
                }
            }
            aim.state.visible = true
            val panel = selectionHandler
            val owner = panel.session
            val viewport = owner.cameraSettings
            // Compact only for a small target: a body smaller than a tenth of the screen width in
            // world units and not a FontSpec circle, or a joint smaller than 0.14 of it; any other
            // target gets the full panel.
            var compact = true
            if (target is BodyObject) {
                val body = target.body
                if (!(body.shape().size() < viewport.toWorld(owner.zoom) * 0.1) ||
                    body.material() is Material && body.shape() is Circle
                ) {
                    compact = false
                }
            } else if (target !is JointObject || !(target.shape.size() < viewport.toWorld(owner.zoom) * 0.14)) {
                compact = false
            }
            panel.compact = compact
            panel.reach = AimHit.reach(owner, target, 1.5f)
            panel.angle = 1.5707963267948966
            val anchor = AimHit.place(target, panel).point
            val view = owner.cameraSettings
            val barHeight = view.heightPx * 0.2f
            val top = view.visible.top.toFloat().toDouble()
            // Example: heightPx 1000, insetY 0 and unitsPerPixel 10 give 800 * 10 / 1000 = 8 world
            // units below the visible top.
            val limit = (view.heightPx - barHeight + view.insetY).toDouble() * view.unitsPerPixel() / view.heightPx + top
            if (anchor.y > limit) {
                panel.angle = -1.5707963267948966
            }
            // A live selection replaces any saved one.
            selectedId = null
        }
    }

    /**
     * The stored points and the session's copy always change together here.
     */
    fun updatePoints(value: Int) {
        host.appData().points = value
        points = value
    }

    /**
     * Only scheduler items that are Solids with a library index, that is pieces the player placed.
     */
    fun userObjects(): List<UserObject> {
        return simulation().runner.items.filterIsInstance<UserObject>().filter { it.userInfo()?.libObjIdx != null }
    }

    /**
     * Starts a run when the placement check found nothing misplaced; otherwise it stops the
     * running sounds and, in assisted mode, shows a notice for 1.5 s.
     */
    fun startRun() {
        val idle = activeObjects.isEmpty()
        val controller = host
        if (idle) {
            val context = controller.appData().forLevel(getLevelName())
            // Attempts are counted only until the level is passed, and the first attempt is logged
            // as its own event.
            if (!context.isPassed) {
                context.attemptsNum = context.attemptsNum + 1
                if (context.attemptsNum == 1) {
                    val analytics = GameController.eventLogger
                    analytics.logEvent("level_first_attempt") { analytics.fillBase(it) }
                }
            }
            setHudItems(null)
            // The selection is kept as an id, since the objects themselves are rebuilt when the
            // world is restored.
            selectedId = (selectedObject as? BodyObject)?.node?.bodies()?.first()?.id?.toString()
                ?: run {
                    val index = (selectedObject as? JointObject)?.let { levelObjects.indexOf(it) }
                    if (index != null && index != -1) "j$index" else null
                }
            val move = levelInfo.sceneMove
            // Without a sensor, a movable scene keeps its current view so the restore can return
            // to it; with a sensor the camera jumps to the bounds' top-left instead.
            cameraOffset = if (move != null && move.isMovable() && !LevelOps.sensorAvailable()) {
                val visible = cameraSettings.visible
                Vec(visible.left, visible.top)
            } else {
                null
            }
            val moveAgain = levelInfo.sceneMove
            if (moveAgain != null && moveAgain.isMovable() && LevelOps.sensorAvailable()) {
                cameraSettings = CameraOps.moveTo(
                    cameraSettings, cameraSettings.bounds.left, cameraSettings.bounds.top
                )
            }
            // The sensor stays on only when present and chosen in the settings; otherwise its
            // listener is removed.
            controller.setSensorEnabled(LevelOps.sensorAvailable() && controller.appData().isSensorUsed)
            if (LevelOps.sensorAvailable() && controller.appData().isSensorUsed) {
                GameState.calibrateSensor()
            }
            if (LevelOps.sensorAvailable()) {
                // The control-mode label is shown for three seconds unless this is a tilt level
                // past its second attempt with no stored maximum acceleration.
                if (!LevelChecks.isTiltLevel(levelInfo) || context.attemptsNum <= 2 ||
                    controller.appData().sensorMaxAccel != null
                ) {
                    val label = Widgets.label(
                        this,
                        UiKit.text(if (controller.appData().isSensorUsed) R.string.sensor_mode_tilt else R.string.sensor_mode_gestures),
                        Layout.x(0.2),
                        Layout.y(0.04)
                    )
                    messages = messages + label
                    postDelayed(3000L) { messages = messages - label }
                }
            }
            hintController?.enabled = false
            CameraOps.lastTap = Vec(0.0, 0.0)
            CameraOps.tracking = false
            // The world before the run, for restoreWorld when the run stops.
            levelData = serializeLevel(simulation().runner.items.filterIsInstance<Body>(), null)
            sceneStartTime = System.currentTimeMillis()
            // The placed joints join their bodies in the world, as the help's demo joins its own.
            app.render.JointRenderer.resolveNailJoints(this)
            setSimulating(true)
            simulation().start()
            return
        }
        // A run is not started here, because the placement check still lists objects.
        activeState.stopAll(false)
        if (controller.isAssisted()) {
            val notice = Widgets.notice(this, R.string.assisted_notice, Layout.x(0.8), Layout.y(0.5), 0.0f)
            messages = messages + notice
            postDelayed(1500L) { messages = messages - notice }
        }
    }

    /**
     * Only for an underwater level outside replay, and only while sound is enabled; the task waits
     * 4000 ms when the player is not yet initialised.
     */
    fun startAmbience() {
        val info = if (host.isReplay) null else levelInfo
        if (info != null && info.underwater) {
            val sound = activeState
            if (sound.enabled) {
                val delay = if (sound.player.isInitialized()) 0L else 4000L
                sound.executor.execute(AmbienceTask(sound, delay))
            }
        }
    }

    /**
     * Pauses on the simulation thread, then does a full resetScene and calls onDone.
     */
    fun stopSimulation(onDone: () -> Unit = {}) {
        val sim = simulation()
        sim.runner.whenReady({ sim.paused = true }, {
            resetScene(true)
            onDone()
        })
    }

    /**
     * Paused means the board is being edited, so the original target applies; a running world uses
     * the prepared copy.
     */
    fun activeTargetBody(): Body? {
        if (simulation().paused) {
            return targetBody
        }
        return targetBodyCopy
    }

    /**
     * Retries every three seconds until the game's view exists, then makes this level's hint
     * controller.
     */
    fun initHud() {
        val controller = host
        if (controller.screen.overlayView != null) {
            hintController = HintController(controller, getLevelName())
            return
        }
        postDelayed(3000L) { initHud() }
    }

    /**
     * While paused, only objects still among the scheduler's items stay tracked; while running,
     * the set is emptied.
     */
    fun trackRemovals() {
        val before = activeObjects.toSet()
        val current = activeObjects
        if (simulation().paused) {
            simulation().runner.runLocked(Priority(2)) { current.retainAll(simulation().runner.items.toSet()) }
        } else {
            current.clear()
        }
        val removed = (before subtract activeObjects).firstOrNull()
        if (removed != null) {
            pendingRemoval = ObjWithTime(removed, System.currentTimeMillis())
        }
    }

    /**
     * Sets gravity and underwater from the level, then the world's speed limits. Example: with the
     * sensor and gravity, X is 0.9 and Y is 2.0; with the sensor and no gravity both are 0.9;
     * without the sensor both are 0.7.
     */
    fun applyPhysics(info: LevelInfo) {
        val gravityEnabled = PhysicsParam.gravityEnabled
        val gravity = info.gravity
        gravityEnabled.value = if (gravity) 1.0 else 0.0
        PhysicsParam.underwaterEnabled.value = if (info.isUnderWater) 1.0 else 0.0
        val sensorUsed = host.appData().isSensorUsed
        val worldVelocLimitY = PhysicsParam.worldVelocLimitY
        val worldVelocLimitX = PhysicsParam.worldVelocLimitX
        if (sensorUsed) {
            worldVelocLimitX.value = 0.9
            worldVelocLimitY.value = if (gravity) 2.0 else 0.9
            return
        }
        worldVelocLimitX.value = 0.7
        worldVelocLimitY.value = 0.7
    }

    fun postDelayed(delayMs: Long, action: () -> Any?) {
        host.postDelayed(delayMs, action)
    }

    /**
     * A win is the goal body's bounding box lying wholly inside the target rectangle; the run is
     * then marked finished, and levelCompleted runs on the game thread with the pieces exported
     * from the pre-run text.
     */
    fun checkGoal() {
        val area = targetBody?.outline as Rect?
        val worldBodies = simulation().runner.world.bodyList
        if (area != null) {
            val goal = worldBodies.firstOrNull { it.userInfo()?.isGoal == true }
            if (goal != null) {
                val shape = goal.shape()
                if (shape != null && shape.minX() >= area.minX() && shape.maxX() <= area.maxX() &&
                    shape.minY() >= area.minY() && shape.maxY() <= area.maxY()
                ) {
                    val data = levelData
                    val exported = if (data != null) exportUserObjects(data) else emptyList()
                    simulation().finished = true
                    host.runOnGame { progressTracker.show(exported) }
                }
            }
        }
    }

    /**
     * The win that checkGoal found, on the main thread once the run has stopped: only for the run's
     * first outcome, the level's points are added, the level is marked passed (a special pass, by
     * sensor or gestures, while freezing is off) and the level-complete screen (PuzzleAction 7) shows.
     */
    fun levelCompleted() {
        // Only the first caller per run gets the permit; later wins or give-ups are ignored until
        // the next load re-arms it.
        if (outcomeLock.tryAcquire()) {
            // Points the level still has to give are added to the stored total.
            val earned = app.game.LevelProgress(host, levelName()).remainingPoints
            updatePoints(host.appData().points + earned)
            val context = levelContext
            // With freezing on the level counts as passed; otherwise the pass is recorded as a
            // sensor or a gestures pass.
            if (PhysicsParam.isFreezeEnabled.isEnabled) {
                context.isPassed = true
            } else if (host.appData().isSensorUsed) {
                context.isPassedWithSensor = true
            } else {
                context.isPassedWithGestures = true
            }
            // The list's cell shows the pass (as a Drive sync marks it).
            host.worldList.levels?.firstOrNull { it.key == levelName() }?.let {
                it.isFresh = context.isPassed
                it.allowDisk = LevelProgress.hasSpecialPass(context)
            }
            levelEnded = true
            resultShown = true
            // The host is set inactive before the statistics and the level-complete screen.
            host.setActive(false)
            // The run's statistics, with the time it simulated and the pieces placed.
            GameController.eventLogger.logEvent("level_passed", SessionStatsFiller(GameController.eventLogger, getSimulation().state.distance, userObjects()))
            PuzzleAction(this, 7).invoke()
            app.game.RankManager.rankCompletion(this)
        }
    }

    /**
     * Looked up in the stored data on every access, by level name.
     */
    val levelContext: AppData.LevelContext
        get() = host.appData().forLevel(getLevelName())

    /** The names Java callers use for loadedLevelName and levelContext. */
    fun getCurrentLevelPath(): String? = currentLevelPath

    /**
     * Same lookup as the property, for Java callers.
     */
    fun levelContext(): AppData.LevelContext = levelContext

    /**
     * With no level loaded it logs an error with a stack trace and returns "lev37.ps".
     */
    fun levelName(): String {
        return loadedLevelName ?: run {
            LOG.error("level not loaded", Exception())
            "lev37.ps"
        }
    }

    /**
     * The host's game loop; every run, pause and world access in this class goes through it.
     */
    fun simulation(): Simulation {
        return host.simulation
    }

    fun getSimulation(): Simulation = simulation()

    private fun getLevelName() = levelName()

    /** While paused, the original target; while running, the prepared copy. */
    val activeBody: Body? get() = activeTargetBody()

    fun getHalfZoom(): Float {
        return 0.5f * zoom
    }

    /**
     * True once a level has been loaded.
     */
    fun isVisible(): Boolean = levelLoaded

    // True during the first and the third 200 ms after startTime.
    fun isInTimeWindow(): Boolean {
        val elapsed = System.currentTimeMillis() - startTime
        // Example: at 450 ms it is true and at 300 ms false; before startTime the elapsed time is
        // negative and it is false.
        return elapsed in 0L..200L || elapsed in 400L..600L
    }

    companion object {
        @JvmField
        val LOG = Logger("SOLDERIO:" + LevelSession::class.java.simpleName)

        /** Stops a run: the sensor is let go and the world before the run comes back. */
        @JvmStatic
        fun beforeStop(session: LevelSession) {
            // Passes false to leaveSimulation together with the host.
            GameUtils.leaveSimulation(session.host, false)
        }

        /** The next frame is drawn at once rather than after the frame interval. */
        @JvmStatic
        fun markDirty(session: LevelSession) {
            // When the game view does not exist nothing changes.
            session.host.gameView?.lastDrawTime = 0L
        }

        /** The simulation thread changed the world: the selection is checked again. */
        @JvmStatic
        fun notifyChanged(session: LevelSession) {
            session.updateSelection()
        }

        /** Loads the level data (an undo step of levelHistory) with GameUtils.loadLevelInto's flags, then runs onLoaded. */
        @JvmStatic
        fun reloadLevel(session: LevelSession, data: String, onLoaded: () -> Any?, flags: Int) {
            // waitForStop is true only while bit value 2 of flags is clear; flags 1 waits for the
            // run to pause, flags 3 does not.
            session.loadLevelWithCallback(data, false, flags and 2 == 0) { onLoaded() }
        }

        @JvmStatic
        fun exportUserObjects(levelData: String): List<String> {
            val parsed = LevelCodec.parse(levelData)
            val userObjects = SceneKit.userObjects(parsed.scene.bodies)
            val exported = ArrayList<String>()
            for (userObject in userObjects) {
                val first = userObject.bodies().firstOrNull()
                val json = if (first?.userInfo()?.libraryId != null) {
                    val tree = LevelCodec.tree
                    val element = tree.encodeTree(SceneData(userObject.bodies(), parsed.scene.bounds, emptyMap()))
                    tree.json.encodeToString(JsonElement.serializer(), element)
                } else {
                    null
                }
                if (json != null) {
                    exported.add(json)
                }
            }
            val joints = parsed.info.joints.map {
                LevelCodec.json.encodeToString(JointLibObj.serializer(), it)
            }
            return exported + joints
        }
    }
}

// The names this file was written with, on the real members that hold them.
private val LoadedLevel.info get() = levelInfo
private val LoadedLevel.library get() = entities
private val SceneData.bounds get() = world
private val SceneData.joints get() = forces
private val SceneMoveParams.followBodies get() = isMovable
private val SpawnFinder.session get() = scene
@Suppress("UNCHECKED_CAST")
private val SpawnFinder.cells get() = pairs as List<Pair<Int, Int>>
private val SpawnFinder.offset get() = sampleCount
private fun SpawnFinder.bitmap() = loadBitmap()
private var SpawnFinder.found: Vec?
    get() = target
    set(value) { target = value }
private val ImageSprite.rect get() = outlineLarge
private fun Viewport.hits(body: Body, point: Vec, safe: Boolean) = canReach(body, point, safe)
/** The HUD waits for the game's view. */
private val LevelSession.overlayView get() = host.gameView
private val WorldView.left get() = x0
private val WorldView.top get() = y0
private val Viewport.visible get() = worldView
private val Viewport.bounds get() = origWorldView
private val Viewport.insetX get() = x0
private val Viewport.insetY get() = y0
private val Viewport.margin get() = ballsZWidth
private val Viewport.heightPx get() = viewHeight
private fun Viewport.unitsPerPixel() = visibleHeight
private fun Viewport.toWorld(px: Float) = toWorldWidth(px)
private val LevelInfo.sceneMove get() = sceneMoveParams
private val LevelInfo.gravity get() = hasGravity
private val LevelInfo.underwater get() = isUnderWater
private val LevelInfo.joints get() = jointObjs
private val TargetArea.left get() = x
private val TargetArea.top get() = y
private val TargetArea.density get() = range
private fun SceneMoveParams.isMovable() = isMovable
private val PImage.path get() = name
private fun GameController.file(path: String) = getImageFile(path)
private val GameController.simulation get() = gameLoop
private val GameController.isReplay get() = replayMode
private fun GameController.isAssisted() = replayMode
private fun GameController.postDelayed(delayMs: Long, action: () -> Any?) = runDelayed(delayMs, action)
/** Off lets the sensor go; on is done by GameState.calibrateSensor, which attaches it calibrated. */
private fun GameController.setSensorEnabled(enabled: Boolean) {
    if (!enabled) {
        shakeSensorReader?.setListener(null)
    }
}
private val Simulation.runner get() = scheduler
private var Simulation.paused: Boolean
    get() = idle
    set(value) { idle = value }
private var SimulatorScheduler.world: World
    get() = container
    set(value) { container = value }
private fun SimulatorScheduler.reset(complete: Boolean) = refreshSnapshot(complete)
private fun SimulatorScheduler.bodies(): List<Body> = items.filterIsInstance<Body>()
/**
 * runOrInline may run the block on the calling thread instead of queuing it.
 */
private fun SimulatorScheduler.runLocked(priority: Priority, block: () -> Unit) =
    runOrInline({ it }, { block() })
/** Runs pause on the simulation thread, then then. */
private fun SimulatorScheduler.whenReady(pause: () -> Unit, then: () -> Unit) =
    runOrInline({ pause(); it }, { then() })
private fun World.addAll(bodies: List<Body>) = setObjects(bodies)
private fun World.bodies(): List<Body> = objectView().toList().filterIsInstance<Body>()
private val World.bodyList get() = bodies()
private fun Body.shape(): Shape = shape
private fun Body.isStatic() = isFixed
/**
 * Every pair on a body is cast to a pin joint here.
 */
private fun Body.joints(): List<PinJoint> = pairs as List<PinJoint>
private fun Body.tag() = fixture
private fun Body.userInfo() = userData as PhysplayUserInfo?
private fun Body.bodies() = listOf(this)
private val Body.outline get() = shape
/** A ball's material is its BallType; other bodies report their FontSpec. */
private fun Body.material(): Any = BallMaterial.VALUES.firstOrNull { it.spec === material } ?: material
private fun List<Body>.bodies() = this
private val PhysplayUserInfo.selectable get() = libObjIdx != null
private val PhysplayUserInfo.isGoal get() = controlObj
private val PhysplayUserInfo.libraryId get() = libObjIdx
private fun PinJoint.anchor(): Vec? = point
private val PinJoint.start get() = first
private val PinJoint.end: JointEnd? get() = second
private val JointEnd.body get() = solid
private fun Shape.minX() = minX
private fun Shape.maxX() = maxX
private fun Shape.minY() = minY
private fun Shape.maxY() = maxY
private fun Shape.center() = center
private fun Rect.angle() = angle
private fun Vec.plusX(dx: Double) = shiftX(dx)
private val BodyGroup.bodies get() = items as List<Body>
private val JointObject.libObj get() = jointObj
private fun JointObject.attach(scheduler: SimulatorScheduler) = updateEndpoints(scheduler)
private val AnchorSpot.body get() = o
private fun BodyFactory.create(shape: Shape, velocity: CartesianVector?, isStatic: Boolean, rotation: CoreUtils, groupIndex: Double) =
    createBody(shape, velocity, isStatic, rotation, groupIndex)
private val LibraryPanel.isOpen get() = expanded
private val LibraryPanel.openFraction get() = panelFraction
private fun LibraryPanel.toggle() = toggleExpanded()
private fun LibraryPanel.arrange() = relayout()
private fun LibraryPanel.load(items: List<Any?>) = setItems(items)
private val Aimer.session get() = game
private var Aimer.distance: Double?
    get() = score
    set(value) { score = value }
private val Aimer.state get() = renderer
private var JsonWriter.visible: Boolean
    get() = enabled
    set(value) { enabled = value }
private val ControlPanel.session get() = game
private var ControlPanel.compact: Boolean
    get() = active
    set(value) { active = value }
private var ControlPanel.reach: Double?
    get() = score
    set(value) { score = value }
private val Placement.point get() = topLeft
private val BodyObject.body get() = node
private fun ProgressTracker.show(page: Int?) = setValue(page)
/** The level-complete screen for the run the player solved (exported: the pieces they placed). */
private fun ProgressTracker.show(@Suppress("UNUSED_PARAMETER") exported: List<String>) = (source as LevelSession).levelCompleted()
/** The outcome runs on the main thread once the run has stopped (DispatchAction 17). */
private fun GameController.runOnGame(action: () -> Unit) = app.game.DispatchAction(17, gameStore, action).invoke()
private var Simulation.finished: Boolean
    get() = game.isFinished
    set(value) { game.isFinished = value }
private fun SoundEngine.reset() = flushPendingSound()
/** Stops the sounds that play on: the drag sound's stream and the looped one. */
private fun SoundEngine.stopAll(@Suppress("UNUSED_PARAMETER") immediately: Boolean) {
    volume.cancel()
    flushPendingSound()
}
private val SoundEngine.player get() = lazyInit
private var SoundEngine.activeCount: Int
    get() = loopCount
    set(value) { loopCount = value }
private val SoundEngine.playing get() = activeStreams
private val SoundEngine.queued get() = queue
private val SoundEngine.recent get() = pendingPlays
private val SoundEngine.loops get() = pausedStreams
private fun MultiAdapter.encodeTree(scene: SceneData) = toJson(scene)
private val MultiAdapter.json get() = delegate as Json
/**
 * Total entries across the image cache's four maps, compared with 400 in loadLevel.
 */
private val ImageCache.size get() = gridCache.size + tileCache.size + namedCache.size + bitmaps.size
/** The session's image cache: bitmaps drawn at the old view's size are dropped when the view changes. */
private val LevelSession.eventHandler get() = simulator
private fun ImageCache.refresh() = clear()

/** The simulation-thread task's priority (2: bookkeeping, 3: layout). */
private class Priority(val level: Int)

/**
 * Parsing with a factory numbers bodies for a live world; the default form is for reading text
 * only.
 */
private object LevelCodec {
    fun parse(data: String, factory: BodyFactory) = LevelLoader.loadLevel(data, factory)
    fun parse(data: String) = LevelLoader.loadLevelWithDefaults(data)
    val tree: MultiAdapter get() = LevelLoader.jsonConverter
    val json: Json get() = LevelLoader.json
}

private object LevelOps {
    fun asBodyGroup(item: Any?) = item as? BodyGroup
    /**
     * A sensor is available when the active game has a shake sensor reader.
     */
    fun sensorAvailable() = LevelProgress.activeGame.shakeSensorReader != null
}

private object LevelChecks {
    /**
     * A tilt level is one whose info is not at unit scale.
     */
    fun isTiltLevel(info: LevelInfo) = !SupportUtils.isUnitScale(info)
    fun centerOf(circle: Circle) = circle.center
}

private object Sessions {
    fun levelKeyOf(game: GameController) = LevelProgress.currentLevelId(game)
    /**
     * Throws when no current level state exists.
     */
    fun current() = LevelProgress.currentLevelState()!!
}

private object Snapshots {
    /**
     * A new list holding the same body objects, not copies of the bodies.
     */
    fun copy(bodies: List<Body>) = bodies.toList()
}

private object GameState {
    /** Copies of the bodies, so a run moves the copies and leaves the originals. */
    fun prepare(bodies: List<RigidBody>) = bodies.map { it.copy(it.fixture, it.id, it.type, it.shape.copy(), it.material) }
    /**
     * Attaches the sensor listener to the active game with calibration.
     */
    fun calibrateSensor() = Helpers.updateSensorListener(LevelProgress.activeGame, true, false)
    /** The touch router's level-complete lock (TimerState.locked); a loaded level starts without it. */
    var completionFlag: Boolean
        get() = LevelProgress.activeGame.timerState?.locked == true
        set(value) { LevelProgress.activeGame.timerState?.locked = value }
}

private object CameraOps {
    /**
     * Keeps the visible width and moves its top-left corner to the given point.
     */
    fun moveTo(view: Viewport, left: Double, top: Double) =
        Viewport.withWorldView(view, WorldView(view.worldView.width, left, top))
    /** The camera's pending pan target, its follow margins and whether the player's pan holds it. */
    var lastTouch: Vec?
        get() = SceneUtils.cameraTarget
        set(value) { SceneUtils.cameraTarget = value }
    var lastTap: Vec
        get() = SceneUtils.cameraOffset
        set(value) { SceneUtils.cameraOffset = value }
    var tracking: Boolean
        get() = SceneUtils.followSuspended
        set(value) { SceneUtils.followSuspended = value }
}

/** Spot spacing along a side: the inner length split evenly into steps of about step. */
private object Grid {
    /**
     * The pad on both ends is taken off, and the rest is split into a whole number of equal steps,
     * at least one. Example: inner 0.5 with step 2 rounds to 0 steps, raised to 1, so the spacing
     * is 0.5; an inner length of zero or less returns step.
     */
    fun spacing(pad: Double, step: Double, length: Double): Double {
        val inner = length - 2 * pad
        return if (inner <= 0.0) step else inner / maxOf(1.0, Math.round(inner / step).toDouble())
    }

    /** The point at (along width, along height) from the rect's first corner, turned with it. */
    fun pointOn(rect: Rect, cos: Double, sin: Double, u: Double, v: Double): Vec {
        // Example: a quarter turn (cos 0, sin 1) with u 2 and v 1 gives the first corner plus (-1,
        // 2).
        val corner = rect.firstCorner()
        return Vec(corner.x + u * cos - v * sin, corner.y + u * sin + v * cos)
    }
}

private object SceneKit {
    /** The placed library objects: bodies grouped by the library entry they came from. */
    fun userObjects(bodies: List<Body>) = bodies.filter { it.userInfo()?.libObjIdx != null }.groupBy { it.userInfo()?.libObjIdx }.values.toList()
}

private object UiKit {
    fun text(id: Int) = GameUtils.getString(id)
}

private object Layout {
    fun x(value: Double) = MenuUtils.createSize(value)
    fun y(value: Double) = MenuUtils.createSpacing(value)
}

private object Widgets {
    fun label(session: LevelSession, text: String, x: AnimSpec, y: SizeHolder) = TextEffects.createLabel(session, text, x, y)
    fun notice(session: LevelSession, id: Int, x: AnimSpec, y: SizeHolder, scale: Float) =
        TextEffects.createCenteredLabel(session, id, x, MenuUtils.createSizeWithDefault(0.5), y, scale)
}

/** The outline of a group of shapes: its bounds, and a turn of all of them about its centre. */
private class ShapeGroup(val shapes: List<Shape>) {
    /**
     * Bounds of the whole group, taken over the shapes' own bounds.
     */
    fun minX() = shapes.minOf { it.minX }
    fun maxX() = shapes.maxOf { it.maxX }
    fun minY() = shapes.minOf { it.minY }
    fun maxY() = shapes.maxOf { it.maxY }

    /**
     * Each shape's centre turns about the group's bounding-box centre, then the shape turns in
     * place by the same angle. Example: an offset of (1, 0) turned a quarter turn moves the shape
     * by (-1, 1).
     */
    fun rotate(angle: Double) {
        val centreX = (minX() + maxX()) / 2
        val centreY = (minY() + maxY()) / 2
        for (shape in shapes) {
            val dx = shape.center.x - centreX
            val dy = shape.center.y - centreY
            shape.moveBy(dx * cos(angle) - dy * sin(angle) - dx, dx * sin(angle) + dy * cos(angle) - dy)
            shape.rotate(angle)
        }
    }
}

/**
 * Routes the message and throwable to logError.
 */
private fun Logger.error(message: String, throwable: Throwable?) = logError(message, throwable)

/** The aimer's probes: its reach from the target and where its handle lands. */
private object AimHit {
    // All three delegate to PlacementFactory; the scale stretches the reach, 1.0 for the aimer and
    // 1.5 for the panel.
    fun reach(session: LevelSession, target: SceneObject, scale: Float) = PlacementFactory.computeDistance(session, target, scale)
    fun of(aim: Aimer) = PlacementFactory.buildPlacementOf(aim)
    fun place(target: SceneObject, panel: ControlPanel) = PlacementFactory.buildPlacement(target, panel)
}
