package com.solderio.global

import android.util.Log
import app.game.BoardView
import app.game.Crypto
import app.game.Logger
import app.game.MainGameActivityHelper
import app.game.NonEmptyItems
import app.game.SoundManager
import app.game.TaskDispatcher
import app.game.TutorialStep
import app.hint.AnimatedItem
import app.hint.ButtonWidget
import app.hint.CanvasDrawable
import app.hint.MenuScreen
import app.hint.MenuUtils
import app.hint.ProgressBar
import app.hint.TriangleNode
import app.hint.NineSquareButton
import app.hint.OvalButton
import app.hint.TextEffects
import app.motion.Simulator
import app.render.DrawOrderSorter
import app.board.BoardController
import app.board.HighlightTool
import app.board.HintRenderer
import app.board.OverlayState
import app.render.Identifiable
import app.render.ImageShape
import app.render.JointShape
import app.render.NailInfo
import app.render.ShapeProvider
import app.scene.NodeFactory
import app.util3.Helpers
import com.solderio.LevelSerializer.LevelSer
import com.solderio.LevelSerializer.ObjectsLibrarySer
import com.solderio.PhysplayUserInfo
import com.solderio.JointLibObj
import com.solderio.LevelInfo
import com.solderio.LevelLoader
import geom.Circle
import geom.Point2
import geom.Rectangle
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import physics.ItemPair
import physics.ObjectContainer
import physics.Rotation
import physics.Solid
import world.LevelData
import world.PhysParam
import world.WorldView
import java.util.concurrent.Semaphore

/**
 * Per-level session state. loadLevel rebuilds the world, viewport, library panel, anchor spots and
 * run flags from serialized level text.
 */
class LevelSession(
    @JvmField val engine: SoundManager,
    @JvmField val host: MainGameActivityHelper
) {

    var startTime: Long = 0L
    @JvmField var resultShown = false
    @JvmField var loadTimeMs: Long = 0L
    var pausedByUser = false
    var hintRequested = false
    var levelData: String? = null
    lateinit var cameraSettings: ViewTransform
    lateinit var levelTitle: String
    @JvmField val hudState = DrawOrderSorter()
    @JvmField var pendingRemoval: ObjWithTime? = null
    @JvmField var selectedTarget: ShapeProvider? = null
    var isFinished = false
    var spawnAngle: Double = 0.0
    var attemptsNum: Int = 0
    @JvmField var zoom = 0f
    @JvmField var baseHeight = 0f
    var lastBodyId: Long = 0L
    var targetBody: Solid? = null
    var targetBodyCopy: Solid? = null
    lateinit var levelInfo: LevelInfo
    @JvmField var points = 0
    var loadedLevelName: String? = null
    @JvmField var pendingTarget: ShapeProvider? = null
    var selectedId: String? = null
    var cameraOffset: Point2? = null

    @JvmField val worldObjects = BoardView(this)
    @JvmField var uiControls: List<CanvasDrawable> = emptyList()
    @JvmField var hudItems: List<AnimatedItem> = emptyList()
    @JvmField var levelObjects: List<JointShape> = emptyList()
    @JvmField var isRunning = true
    /** The help page shown, null when none; AnimatedItem release and the help flow clear it. */
    @JvmField val progressTracker = TutorialStep(this)
    @JvmField val levelHistory = ArrayList<String>()
    var lastStartMs: Long = System.currentTimeMillis()
    /** The objects the player moved since the last run; a run starts only when it is empty. */
    @JvmField val selectedObjects = LinkedHashSet<Any>()
    @JvmField val removedObjects = LinkedHashSet<Any>()
    @JvmField val highlightedJoints = LinkedHashSet<Identifiable>()
    @JvmField val snapshotHistory = ArrayList<SimulCommand>()
    @JvmField var hintObjects: List<JointShape> = emptyList()
    @JvmField var levelKey = ""
    @JvmField val simulator = ImageCache(host)
    @JvmField var loaded = true
    @JvmField var simulatedSteps: Long = 0L
    @JvmField var sceneStartTime: Long = 0L
    @JvmField var levelEnded = false
    /** Taken by the first outcome (win or give-up) of a run, so only one is shown. */
    @JvmField val outcomeLock = Semaphore(1)
    /** Load time of the level, read when a result is reported. */
    @JvmField var lazyLayout: Lazy<Long> = lazy { loadTimeMs }

    /** The spots a nail may go, by body id: joint ends and points along static bodies. */
    @JvmField var objectsById: Map<Long, List<NailInfo>> = emptyMap()
    @JvmField var imageSprites: List<ImageShape> = emptyList()
    /** Board gestures: the drag overlay, the selection's handle and the rotate aimer. */
    @JvmField val dragOverlay = BoardController(this)
    @JvmField val selectionHandler = HighlightTool(this)
    @JvmField val aimer = HintRenderer(this)
    @JvmField var overlay: OverlayState? = null
    /** Pieces may be moved on the board (the move handler takes part in the gestures). */
    @JvmField var moveEnabled = true
    /** The in-level HUD: the top toolbar, the play button, the stop button and the run's time bar. */
    @JvmField val menuScreen = MenuScreen(this, host.shakeSensorReader != null)
    @JvmField val playButton = TriangleNode(this)
    @JvmField val stopButton = LevelBehaviour(this)
    @JvmField val progressBar = ProgressBar(this)

    init {
        Crypto.scratchB.append("KdlI")
        Crypto.scratchC.append("2skdo")
    }

    fun okButton(scale: Float = 0.8f, onClick: (Any?) -> Unit): OvalButton {
        val y = 0.5f
        return OvalButton("Ok", this, scale, y, 0.035f, true, null, null, null, false, onClick)
    }

    /** The viewport and the library panel follow the screen size (a new surface or a resize). */
    fun refreshTargets() {
        if (::cameraSettings.isInitialized) {
            relayout()
        }
    }

    fun refresh() {
        refreshTargets()
        markDirty(this)
    }

    /**
     * Acts on the last command of the log: startSimul starts a run, stopSimul stops it and brings
     * back the world as it was before the run.
     */
    fun refreshState() {
        when (snapshotHistory.lastOrNull()) {
            SimulCommand.startSimul -> startRun()
            SimulCommand.stopSimul -> beforeStop(this)
            else -> markDirty(this)
        }
    }

    /** Drops the selection once its object has left the level (a removed joint or body). */
    fun updateSelection() {
        val target = selectedTarget
        if (target is JointShape && target !in levelObjects ||
            target != null && target !is JointShape && userObjects().none { it.shape === target.shape }
        ) {
            select(null)
        }
        markDirty(this)
    }

    /** Places the aim again for the selected object, after the view moved. */
    fun updateAimTargets() {
        select(selectedTarget)
    }

    /** Runs action at once while no run steps; otherwise it stops the run and runs it after. */
    fun runWhenIdle(action: () -> Any?) {
        if (getSimulation().isRunning) {
            action()
        } else {
            stopSimulation { host.postOnMain(action) }
        }
    }

    /** While simulating the player cannot edit the level; isRunning is true while editing. */
    fun setSimulating(simulating: Boolean) {
        isRunning = !simulating
    }

    /**
     * The world must be installed in the simulation before the seed and anchor spots are computed,
     * because both read simulation().runner.bodies(). With fresh set, library items are also
     * tilted and a relayout is queued behind the simulation lock.
     */
    fun loadLevel(data: String, fresh: Boolean) {
        val factory = NodeFactory()
        val parsed = LevelLoader.loadLevel(data, factory)
        val scene = parsed.scene
        val bounds = scene.world
        levelInfo = parsed.levelInfo
        loadTimeMs = System.currentTimeMillis()
        val world = ObjectContainer(10000.0, 0.0)
        world.setObjects(scene.bodies)
        getSimulation().scheduler.container = world
        getSimulation().scheduler.refreshSnapshot(true)
        val screenWidth = zoom
        val screenHeight = baseHeight
        val libraryBodies = ArrayList<Solid>()
        for (item in parsed.entities.items) {
            libraryBodies.addAll(((item as? NonEmptyItems)?.items as List<Solid>?) ?: emptyList())
        }
        val allBodies = scene.bodies + libraryBodies
        // The margin is the smaller of a quarter of the largest ball radius and half the smallest
        // scaled density. For example, radius 0.2 gives 0.05 and density 0.00002 × 10000 gives
        // 0.1, so the margin is 0.05. With no balls the margin is 0. With no Material bodies the
        // density side is huge, so the ball side wins.
        val maxBallRadius = allBodies.mapNotNull { body ->
            (body.shape as? Circle)?.radius
        }.maxOrNull()
        val minDensity = allBodies.mapNotNull { body ->
            if (body.shape !is Circle) body.material.density * 10000.0 else null
        }.minOrNull()
        val ballMargin = (maxBallRadius ?: 0.0) / 4
        val densityMargin = (minDensity ?: Double.MAX_VALUE) / 2
        val margin = if (ballMargin > densityMargin) densityMargin else ballMargin
        cameraSettings = GameUtils.fitViewport(
            ViewTransform(screenWidth, screenHeight, 0.0f, 0.0f, margin, bounds, bounds, screenWidth)
        )
        val moveParams = parsed.levelInfo.sceneMoveParams
        // A saved camera offset survives only for movable scenes; clearing it here skips the
        // moveTo below.
        if (moveParams == null || !moveParams.isMovable) {
            cameraOffset = null
        }
        val offset = cameraOffset
        if (offset != null) {
            cameraSettings = ViewTransform.withWorldView(cameraSettings, WorldView(cameraSettings.worldView.width, offset.x, offset.y))
        }
        // The library panel opens when there is anything to place, either items or level joints.
        if (parsed.entities.items.isNotEmpty() || parsed.levelInfo.jointObjs.isNotEmpty()) {
            worldObjects.expanded = false
            worldObjects.toggleExpanded()
        }
        worldObjects.setItems(parsed.entities.items)
        val sound = engine
        sound.loopCount = 0
        sound.activeStreams.clear()
        sound.queue.clear()
        sound.pendingPlays.clear()
        sound.pausedStreams.clear()
        loaded = true
        spawnAngle = 0.0
        val area = parsed.levelInfo.targetArea
        val target = if (area != null) {
            // The target is the level area rotated by a quarter turn (π/2). Its density is scaled
            // by 0.0001, the inverse of the 10000 used for minDensity.
            val rect = Rectangle(area.x, area.y, area.height, area.width, 1.5707963267948966)
            factory.createBody(rect, null, true, Rotation(area.range * 0.0001))
        } else {
            null
        }
        targetBody = target
        // The prepared copy is what activeBody returns while the simulation runs.
        targetBodyCopy = target?.copy(target.fixture, target.id, target.type, target.shape.copy(), target.material)
        lastBodyId = scene.bodies.maxOfOrNull { it.id } ?: 0L

        // Anchor spots at joint points and on static bodies, grouped by body id.
        val worldBodies = scene.bodies
        val visible = cameraSettings.worldView
        val jointSpots = ArrayList<NailInfo>()
        for (body in worldBodies) {
            val anchors = (body.pairs as List<ItemPair>).mapNotNull { pair -> listOf(pair.first, pair.second).firstOrNull { it?.solid === body }?.position }
            jointSpots.addAll(anchors.map { point ->
                NailInfo(point, visible.width / 80 * 0.0001, body)
            })
        }
        val staticSpots = ArrayList<NailInfo>()
        for (body in worldBodies.filter { !it.isDynamic }) {
            val rect = body.shape as? Rectangle
            val spots: List<NailInfo> = if (rect != null) {
                // A static rect gets spots only if its maxY is beyond the view's lower edge + 10% of
                // the view width and its minY is above that edge.
                if (!(rect.maxY > 0.1 * visible.width + visible.y0 && rect.minY > visible.y0)) {
                    emptyList()
                } else {
                    // Spots are one tenth of the visible width apart and inset by a fifth of that.
                    // For example, width 10 gives step 1 and pad 0.2.
                    val step = visible.width / 10
                    val pad = step / 5
                    val stepAlongHeight = step
                    val stepAlongWidth = step
                    val cos = cos(rect.angle)
                    val sin = sin(rect.angle)
                    // A point at (along width, along height) from the rect's first corner.
                    val corner = rect.firstCorner()
                    val pointOn = { u: Double, v: Double -> Point2(corner.x + u * cos - v * sin, corner.y + u * sin + v * cos) }
                    // Rects thinner than twice the pad clamp to zero steps, which still yields the
                    // single index 0 below.
                    val countAlongHeight = ((rect.height() - 2 * pad).coerceAtLeast(0.0) / stepAlongHeight).toInt()
                    val countAlongWidth = ((rect.width() - 2 * pad).coerceAtLeast(0.0) / stepAlongWidth).toInt()
                    // Small rects get one centre spot. A thin rect gets a row along its long side.
                    // Larger rects get spots on all four edges, inset by pad.
                    val spotPoints = if (rect.width() < step && rect.height() < step) {
                        listOf(pointOn(rect.width() / 2, rect.height() / 2))
                    } else if (rect.width() < step) {
                        (0..countAlongHeight).map {
                            pointOn(rect.width() / 2, it * stepAlongHeight + pad)
                        }
                    } else if (rect.height() < step) {
                        (0..countAlongWidth).map {
                            pointOn(it * stepAlongWidth + pad, rect.height() / 2)
                        }
                    } else {
                        (1 until countAlongWidth).flatMap {
                            val along = it * stepAlongWidth + pad
                            listOf(
                                pointOn(along, pad),
                                pointOn(along, rect.height() - pad)
                            )
                        } + (1 until countAlongHeight).flatMap {
                            val along = it * stepAlongHeight + pad
                            listOf(
                                pointOn(pad, along),
                                pointOn(rect.width() - pad, along)
                            )
                        }
                    }
                    spotPoints.map { NailInfo(it, 0.0, body) }
                }
            } else {
                val circle = body.shape as? Circle
                if (circle != null) {
                    listOf(NailInfo(circle.center, 0.0, body))
                } else {
                    emptyList()
                }
            }
            staticSpots.addAll(spots)
        }
        objectsById = (jointSpots + staticSpots).groupBy { it.o.id }
        applyPhysics(parsed.levelInfo)
        val images = parsed.levelInfo.images.filter { host.getImageFile(it.name).exists() }
        imageSprites = images.map { ImageShape(it, cameraSettings.worldView.width) }
        val jointObjects = parsed.levelInfo.jointObjs.map { JointShape(it) }
        levelObjects = jointObjects
        for (jointObject in jointObjects) {
            jointObject.updateEndpoints(getSimulation().scheduler)
        }
        levelKey = levelName()
        if (fresh) {
            // Give library items a tilt seeded by the level data.
            val panel = worldObjects
            // Seeding with the level text hash gives the same tilts each time the same data is
            // loaded. The tilt lies within ±π/8.
            val random = Random(data.hashCode())
            for (item in panel.libObjects) {
                val spread = random.nextDouble(-1.0, 1.0)
                val tilt = 0.39269908169872414 * spread
                val jointObject = if (item is JointLibObj) JointShape(item) else null
                val shape = jointObject?.shape ?: ((item as? NonEmptyItems)?.items?.singleOrNull() as Solid?)?.shape
                if (shape != null) {
                    if (shape is Rectangle) {
                        // Wide rects (width more than 3× height) get a quarter turn plus the tilt.
                        // Tall ones get only the tilt. Near-square ones get spread × π/2. Each
                        // term is offset by the current shape angle.
                        val angle = if (shape.width() / shape.height() > 3.0) {
                            -shape.angle + 1.5707963267948966 + tilt
                        } else if (!(shape.height() / shape.width() > 3.0)) {
                            spread * 1.5707963267948966 + -shape.angle
                        } else {
                            -shape.angle + tilt
                        }
                        shape.rotate(-angle)
                        jointObject?.updateEndpoints(panel.session.getSimulation().scheduler)
                    }
                } else {
                    val group = item as? NonEmptyItems
                    if (group != null) {
                        val shapes = (group.items as List<Solid>).map { it.shape }
                        val spanX = shapes.maxOf { it.maxX } - shapes.minOf { it.minX }
                        val spanY = shapes.maxOf { it.maxY } - shapes.minOf { it.minY }
                        // A group's turn follows the signed span from its first body's centre to
                        // its last; the group turns about the centre of its outline.
                        val angle = atan2(
                            sign(shapes.first().center.y - shapes.last().center.y) * spanY,
                            sign(shapes.first().center.x - shapes.last().center.x) * spanX
                        ) + 1.5707963267948966 + tilt
                        val centreX = (shapes.maxOf { it.maxX } + shapes.minOf { it.minX }) / 2
                        val centreY = (shapes.maxOf { it.maxY } + shapes.minOf { it.minY }) / 2
                        for (shape in shapes) {
                            val dx = shape.center.x - centreX
                            val dy = shape.center.y - centreY
                            shape.moveBy(dx * cos(angle) - dy * sin(angle) - dx, dx * sin(angle) + dy * cos(angle) - dy)
                            shape.rotate(angle)
                        }
                    }
                }
            }
            panel.relayout()
        }
        trackRemovals()
        isFinished = false
        setHudItems(null)
        progressTracker.setValue(null)
        setUiControls(null)
        isRunning = true
        hintRequested = false
        resultShown = false
        levelEnded = false
        outcomeLock.drainPermits()
        outcomeLock.release()
        select(null)
        pendingTarget = null
        attemptsNum = levelContext.attemptsNum
        if (!host.replayMode && levelName() == "lev37.ps" && host.appData.isPromptHelp == true) {
            setHudItems(NineSquareButton(this, 0.2f))
        }
        // This restores the selection saved by startRun. "j<index>" picks a level joint, and any
        // other id matches the first body id of a selectable user object. If no user object
        // matches, selectedId is cleared.
        if (selectedTarget == null) {
            val id = selectedId
            if (id != null) {
                val joint = levelObjects.filterIndexed { index, _ -> id == "j$index" }.firstOrNull()
                if (joint != null) {
                    select(joint)
                }
                val userObject = userObjects().firstOrNull { candidate ->
                    candidate.id.toString() == id && (candidate.userData as PhysplayUserInfo?)?.controlObj == true
                }
                if (userObject != null) {
                    select(ShapeProvider { userObject.shape })
                } else {
                    selectedId = null
                }
            }
        }
        levelData = data
        if (fresh) {
            // After the queued simulation task runs, the layout is redone and the scene is marked
            // for redraw.
            getSimulation().scheduler.runOrInline({ it }, { relayout(); markDirty(this) })
        }
    }

    /**
     * If waitForStop is set and the simulation is running, the load is deferred until it pauses,
     * so onDone runs later. Otherwise the load happens at once, and an error is logged if the
     * simulation was not paused.
     */
    fun loadLevelWithCallback(
        data: String,
        fresh: Boolean = false,
        waitForStop: Boolean = false,
        onDone: () -> Unit = {}
    ) {
        if (waitForStop && !getSimulation().isRunning) {
            whenStopped {
                loadLevel(data, fresh)
                onDone()
            }
            return
        }
        if (!getSimulation().isRunning) {
            LOG.logError("world restore while simul is running", Exception())
        }
        loadLevel(data, fresh)
        onDone()
    }

    /** Stops a run and, once the simulation thread is idle, runs action there. */
    private fun whenStopped(action: () -> Unit) {
        val sim = getSimulation()
        sim.scheduler.runOrInline(TaskDispatcher(sim, 3)) { action() }
    }

    /** Back to the world as it was when the run started (the last saved level text). */
    fun restoreWorld() {
        val data = levelData ?: return
        loadLevelWithCallback(data, false, true) {
            host.postOnMain { setSimulating(false); markDirty(this) }
        }
    }

    fun updateViewport() {
        val current = cameraSettings
        val panel = worldObjects
        // The viewport width shrinks by the open panel fraction. For example, zoom 1000 with
        // fraction 0.25 gives 750.
        val width = zoom * (1 - (if (panel.expanded) panel.panelFraction else 0.0f))
        cameraSettings = GameUtils.fitViewport(
            ViewTransform(
                width, baseHeight, current.x0, current.y0, current.ballsZWidth,
                current.worldView, current.origWorldView, width
            )
        )
    }

    /**
     * The viewport is refreshed before arranging, so the panel lays out against the current width,
     * and again after, so the viewport reflects the arranged panel.
     */
    fun relayout() {
        updateViewport()
        worldObjects.relayout()
        updateViewport()
    }

    /**
     * A full reset also closes the panel and recomputes the sound speed ceiling from a body
     * snapshot. If the snapshot fails, it counts as empty and maxSpeed becomes null.
     */
    fun resetScene(full: Boolean) {
        selectedObjects.clear()
        if (full) {
            val panel = worldObjects
            if (panel.expanded) {
                panel.toggleExpanded()
                relayout()
            }
        }
        if (full) {
            val sound = engine
            val result = runCatching { getSimulation().scheduler.items.toList() }
            val error = result.exceptionOrNull()
            if (error != null) {
                Log.w("SOLDERIO", "forReadSafe, " + error.message)
            }
            val bodies = result.getOrNull() ?: emptyList()
            sound.musicFader = (bodies as List<Solid>).filter { it.isDynamic }.maxOfOrNull { SoundManager.remainingRatio(it) }
        }
        markDirty(this)
        select(null)
        pendingTarget = null
    }

    fun beginLevel() {
        lastStartMs = System.currentTimeMillis()
        val controller = host
        val key = loadedLevelName
        if (key != null) {
            controller.appData.forLevel(key).timeSpentLastUpdateTs = System.currentTimeMillis()
        }
        selectedId = null
        cameraOffset = null
        // The bitmap caches belong to one level.
        simulator.clear()
        val data = loadedLevelName
        if (data != null) {
            levelHistory.add(data)
        }
        engine.flushPendingSound()
    }

    /**
     * The joint map is derived from the bodies when none is given. Library items must be BodyGroup
     * or JointLibObj; anything else throws. Only images whose files exist are kept.
     */
    fun serializeLevel(bodies: List<Solid>, jointMap: Map<String, physics.Shape>?): String {
        val scene = LevelData(bodies, cameraSettings.origWorldView, jointMap ?: emptyMap())
        val items = worldObjects.libObjects
        val info = levelInfo
        val jointLibs = levelObjects.map { it.jointObj }
        val images = levelInfo.images.filter { host.getImageFile(it.name).exists() }
        val updatedInfo = info.copy(images = images, jointObjs = jointLibs)
        val tree = LevelLoader.jsonConverter
        val sceneJson = tree.toJson(scene)
        val json = LevelLoader.json
        val serializer: KSerializer<LevelSer> = LevelSer.serializer()
        val library = items.map { item ->
            when (item) {
                is NonEmptyItems -> tree.toJson(LevelData(item.items as List<Solid>, cameraSettings.origWorldView, emptyMap()))
                is JointLibObj -> json.encodeToJsonElement(JointLibObj.serializer(), item)
                else -> throw NoWhenBranchMatchedException()
            }
        }
        return json.encodeToString(serializer, LevelSer(sceneJson, ObjectsLibrarySer(library), updatedInfo))
    }

    fun setHudItems(item: AnimatedItem?) {
        hudItems = if (item != null) listOf(item) else emptyList()
    }

    fun setUiControls(popup: CanvasDrawable?) {
        uiControls = if (popup != null) listOf(popup) else emptyList()
    }

    /**
     * The aimer probes right (0) and left (π). It picks left when the right hit is past 95% of the
     * width, and right when the left hit is within 3% of the left edge. Otherwise it picks the
     * side whose hit lands farther from the centre. If either probe misses, the angle stays π.
     */
    fun select(target: ShapeProvider?) {
        selectedTarget = target
        if (target != null) {
            selectedId = null
        }
    }

    fun updatePoints(value: Int) {
        host.appData.points = value
        points = value
    }

    /** The bodies the player placed from the library. */
    fun userObjects(): List<Solid> {
        return getSimulation().scheduler.items.filterIsInstance<Solid>().filter { (it.userData as PhysplayUserInfo?)?.libObjIdx != null }
    }

    /**
     * A run starts only when no objects are active. Otherwise sounds stop, and assisted mode shows
     * a notice for 1.5 s.
     */
    fun startRun() {
        val idle = selectedObjects.isEmpty()
        val controller = host
        if (idle) {
            val context = controller.appData.forLevel(levelName())
            // Attempts are counted only until the level is passed, and the first attempt is
            // reported once.
            if (!context.isPassed) {
                context.attemptsNum = context.attemptsNum + 1
                if (context.attemptsNum == 1) {
                    val analytics = MainGameActivityHelper.eventLogger
                    analytics.logEvent("level_first_attempt") { analytics.fillBase(it) }
                }
            }
            setHudItems(null)
            // The selection is saved as a body id or "j<index>" so loadLevel can restore it.
            selectedId = userObjects().firstOrNull { it.shape === selectedTarget?.shape }?.id?.toString()
                ?: run {
                    val index = (selectedTarget as? JointShape)?.let { levelObjects.indexOf(it) }
                    if (index != null && index != -1) "j$index" else null
                }
            val move = levelInfo.sceneMoveParams
            val sensorAvailable = controller.shakeSensorReader != null
            // The camera position is kept for reload only on movable scenes without a sensor. With
            // a sensor, the camera jumps to the bounds corner instead.
            cameraOffset = if (move != null && move.isMovable && !sensorAvailable) {
                val visible = cameraSettings.worldView
                Point2(visible.x0, visible.y0)
            } else {
                null
            }
            val moveAgain = levelInfo.sceneMoveParams
            if (moveAgain != null && moveAgain.isMovable && sensorAvailable) {
                cameraSettings = ViewTransform.withWorldView(
                    cameraSettings, WorldView(cameraSettings.worldView.width, cameraSettings.origWorldView.x0, cameraSettings.origWorldView.y0)
                )
            }
            // The listener is attached (with the stored calibration) only while the sensor is used.
            if (sensorAvailable) {
                Helpers.updateSensorListener(controller, controller.appData.isSensorUsed, false)
            }
            if (sensorAvailable) {
                // The sensor label shows for 3 s, except on tilt levels past the second attempt
                // when no max acceleration has been recorded.
                if (levelInfo.sensorAwardFrac == null || context.attemptsNum <= 2 ||
                    controller.appData.sensorMaxAccel != null
                ) {
                    val label = TextEffects.createLabel(
                        this,
                        GameUtils.getString(if (controller.appData.isSensorUsed) 2131755140 else 2131755139),
                        MenuUtils.createSize(0.2),
                        MenuUtils.createSpacing(0.04)
                    )
                    uiControls = uiControls + label
                    postDelayed(3000L) { uiControls = uiControls - label }
                }
            }
            // The world before the run, for restoreWorld when the run stops.
            levelData = serializeLevel(getSimulation().scheduler.items.filterIsInstance<Solid>(), null)
            sceneStartTime = System.currentTimeMillis()
            setSimulating(true)
            getSimulation().start()
            return
        }
        engine.flushPendingSound()
        if (controller.replayMode) {
            val notice = TextEffects.createCenteredLabel(this, 2131755054, MenuUtils.createSize(0.8), MenuUtils.createSize(0.5), MenuUtils.createSpacing(0.04), 0.0f)
            uiControls = uiControls + notice
            postDelayed(1500L) { uiControls = uiControls - notice }
        }
    }

    fun stopSimulation(onDone: () -> Unit = {}) {
        whenStopped {
            resetScene(true)
            onDone()
        }
    }

    /**
     * While paused, this returns the original target. While running, it returns the prepared copy.
     */
    val activeBody: Solid?
        get() {
            if (getSimulation().isRunning) {
                return targetBody
            }
            return targetBodyCopy
        }

    /**
     * While paused, only objects no longer in the scene are dropped; while running, all are
     * dropped. The first dropped object, in insertion order, is recorded with the current time.
     */
    fun trackRemovals() {
        val before = selectedObjects.toSet()
        val current = selectedObjects
        if (getSimulation().isRunning) {
            current.retainAll(getSimulation().scheduler.items.toSet())
        } else {
            current.clear()
        }
        val removed = (before subtract selectedObjects).firstOrNull()
        if (removed != null) {
            pendingRemoval = ObjWithTime(removed, System.currentTimeMillis())
        }
    }

    fun applyPhysics(info: LevelInfo) {
        PhysParam.underwaterEnabled.value = if (info.isUnderWater) 1.0 else 0.0
        val gravityEnabled = PhysParam.gravityEnabled
        val gravity = info.hasGravity
        gravityEnabled.value = if (gravity) 1.0 else 0.0
        val sensorUsed = host.appData.isSensorUsed
        val worldVelocLimitY = PhysParam.worldVelocLimitY
        val worldVelocLimitX = PhysParam.worldVelocLimitX
        // Sensor play raises the velocity limits: 0.9 on both axes, and 2.0 vertically when
        // gravity is on. Otherwise both are 0.7.
        if (sensorUsed) {
            worldVelocLimitX.value = 0.9
            worldVelocLimitY.value = if (gravity) 2.0 else 0.9
            return
        }
        worldVelocLimitX.value = 0.7
        worldVelocLimitY.value = 0.7
    }

    fun postDelayed(delayMs: Long, action: () -> Any?) {
        host.runDelayed(delayMs, action)
    }

    /**
     * The level is won when the first goal body's bounding box lies inside the target rect, with
     * touching edges counting as inside.
     */
    fun checkGoal() {
        val area = targetBody?.shape as Rectangle?
        val worldBodies = getSimulation().scheduler.items.filterIsInstance<Solid>()
        if (area != null) {
            val goal = worldBodies.firstOrNull { (it.userData as PhysplayUserInfo?)?.controlObj == true }
            if (goal != null) {
                val shape = goal.shape
                if (shape.minX >= area.minX && shape.maxX <= area.maxX &&
                    shape.minY >= area.minY && shape.maxY <= area.maxY
                ) {
                    levelEnded = true
                }
            }
        }
    }

    val levelContext: AppData.LevelContext
        get() = host.appData.forLevel(levelName())

    /**
     * When no level is loaded, this logs and falls back to a fixed name.
     */
    fun levelName(): String {
        return loadedLevelName ?: run {
            LOG.logError("level not loaded", Exception())
            "lev37.ps"
        }
    }

    fun getSimulation(): Simulator {
        return host.gameLoop
    }

    fun getHalfZoom(): Float {
        return 0.5f * zoom
    }

    fun isVisible(): Boolean = loaded

    // True during the first and the third 200 ms after startTime.
    fun isInTimeWindow(): Boolean {
        val elapsed = System.currentTimeMillis() - startTime
        // A negative elapsed time, for example after a clock change, gives false.
        return elapsed in 0L..200L || elapsed in 400L..600L
    }

    companion object {
        @JvmField
        val LOG = Logger("SOLDERIO:" + LevelSession::class.java.simpleName)

        /** Stops a run: the sensor is let go and the world before the run comes back. */
        @JvmStatic
        fun beforeStop(session: LevelSession) {
            GameUtils.leaveSimulation(session.host, false)
        }

        /** The next frame is drawn at once rather than after the frame interval. */
        @JvmStatic
        fun markDirty(session: LevelSession) {
            session.host.gameView?.lastDrawTime = 0L
        }

        /** The simulation thread changed the world: the selection is checked again. */
        @JvmStatic
        fun notifyChanged(session: LevelSession) {
            session.updateSelection()
        }

        /** Loads the level name with GameUtils.loadLevelInto's flags, then runs onLoaded. */
        @JvmStatic
        fun reloadLevel(session: LevelSession, name: String, onLoaded: () -> Any?, flags: Int) {
            GameUtils.loadLevelInto(session.host, name, flags)
            onLoaded()
        }

        @JvmStatic
        fun exportUserObjects(levelData: String): List<String> {
            val parsed = LevelLoader.loadLevelWithDefaults(levelData)
            val userObjects = parsed.scene.bodies.groupBy { (it.userData as PhysplayUserInfo?)?.libObjIdx }.values
            val exported = ArrayList<String>()
            for (userObject in userObjects) {
                val first = userObject.firstOrNull()
                val json = if ((first?.userData as PhysplayUserInfo?)?.libObjIdx != null) {
                    val tree = LevelLoader.jsonConverter
                    val element = tree.toJson(LevelData(userObject, parsed.scene.world, emptyMap()))
                    LevelLoader.json.encodeToString(JsonElement.serializer(), element)
                } else {
                    null
                }
                if (json != null) {
                    exported.add(json)
                }
            }
            val joints = parsed.levelInfo.jointObjs.map {
                LevelLoader.json.encodeToString(JointLibObj.serializer(), it)
            }
            return exported + joints
        }
    }
}
