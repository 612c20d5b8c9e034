package com.solderio.global

import android.util.Log
import app.game.BoardView
import app.game.Crypto
import app.game.Logger
import app.game.MainGameActivityHelper
import app.game.SoundManager
import app.hint.AnimatedItem
import app.hint.ButtonWidget
import app.hint.OkButton
import app.motion.Simulator
import app.render.DrawOrderSorter
import app.render.JointShape
import app.render.ShapeProvider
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
import kotlinx.serialization.json.JsonElement
import physics.Solid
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
    @JvmField var uiControls: List<ButtonWidget> = emptyList()
    @JvmField var hudItems: List<AnimatedItem> = emptyList()
    @JvmField var levelObjects: List<JointShape> = emptyList()
    @JvmField var isRunning = true
    /** The help page shown, null when none; AnimatedItem release and the help flow clear it. */
    @JvmField val progressTracker = HelpPage()
    @JvmField val levelHistory = ArrayList<String>()
    var lastStartMs: Long = System.currentTimeMillis()
    /** The objects the player moved since the last run; a run starts only when it is empty. */
    @JvmField val selectedObjects = LinkedHashSet<Any>()
    @JvmField val removedObjects = LinkedHashSet<Any>()
    @JvmField val highlightedJoints = LinkedHashSet<JointShape>()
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
    var currentLevelPath: String?
        get() = loadedLevelName
        set(value) { loadedLevelName = value }

    init {
        Crypto.scratchB.append("KdlI")
        Crypto.scratchC.append("2skdo")
    }

    fun okButton(scale: Float = 0.8f, onClick: (Any?) -> Unit): OkButton {
        val y = Layout.centered(0.5)
        return OkButton("Ok", this, scale, y.value, 0.035f, true, null, null, null, false, onClick)
    }

    fun invalidateScene() {
        sceneState.dirty = true
    }

    /**
     * The world must be installed in the simulation before the seed and anchor spots are computed,
     * because both read simulation().runner.bodies(). With fresh set, library items are also
     * tilted and a relayout is queued behind the simulation lock.
     */
    fun loadLevel(data: String, fresh: Boolean) {
        val factory = BodyFactory()
        val parsed = LevelCodec.parse(data, factory)
        val scene = parsed.scene
        val bounds = scene.bounds
        val sceneWidth = bounds.width
        val move = parsed.info.sceneMove
        // When the scene follows bodies, the world height comes from the lowest body edge minus
        // the scene width. minOf throws if the scene has no bodies.
        val sceneHeight = if (move != null && move.followBodies) {
            scene.bodies.minOf { it.shape().minY() } - parsed.scene.bounds.width
        } else {
            bounds.top
        }
        val world = World(sceneWidth, sceneHeight)
        levelInfo = parsed.info
        loadTime = System.currentTimeMillis()
        world.addAll(parsed.scene.bodies)
        try {
            LevelOps.applyJoints(world, parsed.scene.joints)
        } catch (e: JointException) {
            Diagnostics.log.report(e.message ?: "", null)
        }
        simulation().runner.world = world
        simulation().ready = true
        simulation().runner.reset(true)
        val screenWidth = zoom
        val screenHeight = viewHeight
        val libraryBodies = ArrayList<Body>()
        for (item in parsed.library.items) {
            libraryBodies.addAll(LevelOps.asBodyGroup(item)?.bodies ?: emptyList())
        }
        val allBodies = parsed.scene.bodies + libraryBodies
        // The margin is the smaller of a quarter of the largest ball radius and half the smallest
        // scaled density. For example, radius 0.2 gives 0.05 and density 0.00002 × 10000 gives
        // 0.1, so the margin is 0.05. With no balls the margin is 0. With no Material bodies the
        // density side is huge, so the ball side wins.
        val maxBallRadius = allBodies.mapNotNull { body ->
            if (body.material() is BallMaterial) (body.shape() as Circle).radius else null
        }.maxOrNull()
        val minDensity = allBodies.mapNotNull { body ->
            val kind = body.material()
            if (kind is Material) kind.density * 10000.0 else null
        }.minOrNull()
        val ballMargin = (maxBallRadius ?: 0.0) / 4
        val densityMargin = (minDensity ?: Double.MAX_VALUE) / 2
        val margin = if (ballMargin > densityMargin) densityMargin else ballMargin
        val levelBounds = parsed.scene.bounds
        cameraSettings = UiKit.fit(
            Viewport(screenWidth, screenHeight, 0.0f, 0.0f, margin, levelBounds, levelBounds, screenWidth)
        )
        val moveParams = parsed.info.sceneMove
        // A saved camera offset survives only for movable scenes; clearing it here skips the
        // moveTo below.
        if (moveParams == null || !moveParams.isMovable()) {
            cameraOffset = null
        }
        val offset = cameraOffset
        if (offset != null) {
            cameraSettings = CameraOps.moveTo(cameraSettings, offset.x, offset.y)
        }
        engine.load(parsed.library.items)
        // The library panel opens when there is anything to place, either items or level joints.
        if (engine.items.isNotEmpty() || parsed.info.joints.isNotEmpty()) {
            val panel = engine
            if (!panel.isOpen) {
                panel.toggle()
            }
        }
        val sound = activeState
        sound.activeCount = 0
        sound.playing.clear()
        sound.queued.clear()
        sound.recent.clear()
        sound.loops.clear()
        GameState.completionFlag = false
        levelLoaded = true
        val worldBodyCount = simulation().runner.bodies().size
        var libraryBodyCount = 0
        // The seed depends only on body counts, so the same level gives the same spawn search
        // order. Items without a body group count as 43. For example, 12 world bodies plus two
        // 3-body groups gives seed 18.
        for (item in engine.items) {
            libraryBodyCount += LevelOps.asBodyGroup(item)?.bodies?.size ?: 43
        }
        val seed = worldBodyCount + libraryBodyCount
        selectedTarget = SpawnFinder(Random(seed), this)
        spawnAngle = 0.0
        val area = parsed.info.targetArea
        val target = if (area != null) {
            // The target is the level area rotated by a quarter turn (π/2). Its density is scaled
            // by 0.0001, the inverse of the 10000 used for minDensity.
            val rect = Rect(area.left, area.top, area.height, area.width, 1.5707963267948966)
            factory.create(rect, null, true, Material(area.density * 0.0001), 0.0)
        } else {
            null
        }
        targetBody = target
        // The prepared copy is what activeTargetBody returns while the simulation runs.
        targetBodyCopy = if (target != null) GameState.prepare(listOf(target)).first() else null
        initHud()
        lastBodyId = factory.nextId - 1L

        // Anchor spots at joint points and on static bodies, grouped by body id.
        val worldBodies = simulation().runner.bodies().toList()
        val visible = cameraSettings.visible
        val jointSpots = ArrayList<AnchorSpot>()
        for (body in worldBodies) {
            val anchors = body.joints().mapNotNull { it.anchor() }
            jointSpots.addAll(anchors.map { point ->
                if (body.tag()?.name == "threadDouble") {
                    AnchorSpot(point, ThreadSpecs.of(body.tag()).config().thickness(), body)
                } else {
                    AnchorSpot(point, visible.width / 80 * 0.0001, body)
                }
            })
        }
        val staticSpots = ArrayList<AnchorSpot>()
        for (body in worldBodies.filter { it.isStatic() }) {
            val rect = body.shape() as? Rect
            val spots: List<AnchorSpot> = if (rect != null) {
                // A static rect gets spots only if its maxY is beyond top + 10% of the visible
                // width and its minY is below the visible top, or if the scene follows bodies.
                if (!(rect.maxY() > 0.1 * visible.width + visible.top && rect.minY() > visible.top) &&
                    Sessions.current().levelInfo.sceneMove?.followBodies != true
                ) {
                    emptyList()
                } else {
                    // Spots are one tenth of the visible width apart and inset by a fifth of that.
                    // For example, width 10 gives step 1 and pad 0.2.
                    val step = visible.width / 10
                    val pad = step / 5
                    val stepAlongHeight = Grid.spacing(pad, step, rect.height())
                    val stepAlongWidth = Grid.spacing(pad, step, rect.width())
                    val cos = cos(rect.angle())
                    val sin = sin(rect.angle())
                    // Rects thinner than twice the pad clamp to zero steps, which still yields the
                    // single index 0 below.
                    val countAlongHeight = ((rect.height() - 2 * pad).coerceAtLeast(0.0) / stepAlongHeight).toInt()
                    val countAlongWidth = ((rect.width() - 2 * pad).coerceAtLeast(0.0) / stepAlongWidth).toInt()
                    // Small rects get one centre spot. A thin rect gets a row along its long side.
                    // Larger rects get spots on all four edges, inset by pad.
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
                        (1 until countAlongWidth).flatMap {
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
                val circle = body.shape() as? Circle
                if (circle != null) {
                    listOf(AnchorSpot(LevelChecks.centerOf(circle), 0.0, body))
                } else {
                    emptyList()
                }
            }
            staticSpots.addAll(spots)
        }
        objectsById = (jointSpots + staticSpots).groupBy { it.body.id }
        applyPhysics(parsed.info)
        hintController.enabled = true
        overlayBox.active = false
        val jointObjects = parsed.info.joints.map { JointObject(it) }
        levelObjects = jointObjects
        for (jointObject in jointObjects) {
            jointObject.attach(simulation().runner)
        }
        val images = parsed.info.images.filter { host.file(it.path).exists() }
        imageSprites = images.map { ImageSprite(it, cameraSettings.visible.width.toFloat().toDouble()) }
        levelKey = getLevelName()
        if (fresh) {
            // Give library items a tilt seeded by the level data.
            val panel = engine
            // Seeding with the level text hash gives the same tilts each time the same data is
            // loaded. The tilt lies within ±π/8.
            val random = Random(data.hashCode())
            for (item in panel.items) {
                val spread = random.nextDouble(-1.0, 1.0)
                val tilt = 0.39269908169872414 * spread
                val jointObject = if (item is JointLibObj) JointObject(item) else null
                val shape = jointObject?.shape ?: LevelOps.asBodyGroup(item)?.bodies?.singleOrNull()?.shape()
                if (shape != null) {
                    if (shape is Rect) {
                        // Wide rects (width more than 3× height) get a quarter turn plus the tilt.
                        // Tall ones get only the tilt. Near-square ones get spread × π/2. Each
                        // term is offset by the current shape angle.
                        val angle = if (shape.width() / shape.height() > 3.0) {
                            -shape.angle() + 1.5707963267948966 + tilt
                        } else if (!(shape.height() / shape.width() > 3.0)) {
                            spread * 1.5707963267948966 + -shape.angle()
                        } else {
                            -shape.angle() + tilt
                        }
                        shape.rotate(-angle)
                        jointObject?.attach(panel.session.simulation().runner)
                    }
                } else {
                    val group = LevelOps.asBodyGroup(item)
                    if (group != null) {
                        val groupBodies = group.bodies
                        val shapes = groupBodies.map { it.shape() }
                        val outline = ShapeGroup(shapes)
                        val spanX = outline.maxX() - outline.minX()
                        val spanY = outline.maxY() - outline.minY()
                        // A group's turn follows the signed span from its first body's centre to
                        // its last. Each joint end on the group is turned by the same angle so
                        // pins stay aligned.
                        val angle = atan2(
                            sign(shapes.first().center().y - shapes.last().center().y) * spanY,
                            sign(shapes.first().center().x - shapes.last().center().x) * spanX
                        ) + 1.5707963267948966 + tilt
                        outline.rotate(angle)
                        for (body in groupBodies) {
                            for (joint in body.joints()) {
                                // Every joint on a grouped library body must be a PinJoint, or
                                // this cast throws.
                                val pin = joint as PinJoint
                                var end = pin.start
                                val other = pin.end
                                // With no end body, the start is turned. Otherwise the side
                                // attached to this body is turned.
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
            panel.arrange()
            engine.commit()
        }
        trackRemovals()
        relayout()
        CameraOps.lastTouch = null
        sceneState.dirty = true
        inputController.reset()
        isFinished = false
        setHudItems(null)
        levelTitle = parsed.info.title
        progressTracker.show(null)
        setUiControls(null)
        val touchLayer = host.touchLayer
        touchLayer.root.touchLayer.dragging = false
        touchLayer.tracker.pending = null
        isRunning = true
        hintRequested = false
        resultShown = false
        select(null)
        pendingTarget = null
        cameraHandler = null
        attemptsNum = getLevelContext().attemptsNum
        // The list is cleared once it exceeds 400 entries so it cannot grow across many reloads.
        if (simulator.size > 400) {
            simulator.clear()
        }
        PhysicsParam.underwaterEnabled.value = if (levelInfo.underwater) 1.0 else 0.0
        if (!host.isReplay && getLevelName() == "lev37.ps" && host.appData().isPromptHelp == true) {
            setHudItems(Hints.tapHint(this, 0.2f, 0.01664f))
        }
        sceneState.rebuild(this)
        // This restores the selection saved by startRun. "j<index>" picks a level joint, and any
        // other id matches the first body id of a selectable user object. If no user object
        // matches, selectedId is cleared.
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
                    select(userObject)
                } else {
                    selectedId = null
                }
            }
        }
        overlay = Overlay(this, host.isAssisted() && LevelChecks.isTiltLevel(parsed.info))
        levelData = data
        if (fresh) {
            // After the locked simulation step runs, the layout is redone and the scene is marked
            // for redraw.
            val afterSettle: () -> Unit = { relayout() }
            simulation().runner.runLocked(Priority(3)) {
                afterSettle()
                sceneState.dirty = true
            }
        }
    }

    /**
     * If waitForStop is set and the simulation is running, the load is deferred until it pauses,
     * so onDone runs later. Otherwise the load happens at once, and an error is logged if the
     * simulation was not paused.
     */
    fun restoreWorld(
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

    fun updateViewport() {
        val current = cameraSettings
        val panel = engine
        // The viewport width shrinks by the open panel fraction. For example, zoom 1000 with
        // fraction 0.25 gives 750.
        val width = zoom * (1 - (if (panel.isOpen) panel.openFraction else 0.0f))
        cameraSettings = UiKit.fit(
            Viewport(
                width, viewHeight, current.insetX, current.insetY, current.margin,
                current.visible, current.bounds, width
            )
        )
        eventHandler.refresh()
        val finder = selectedTarget
        if (finder != null) {
            val session = finder.session
            val candidates = finder.cells.map { (col, row) ->
                val bounds = session.cameraSettings.bounds
                // Cells map to world points with columns one tenth of the bounds width apart and
                // rows width / 2.05 / 10 apart.
                Vec(col * bounds.width / 10 + bounds.left, row * bounds.width / 2.05 / 10 + bounds.top)
            }
            val shift = finder.offset
            // Rotating the list by offset starts the search at that cell and wraps around. For
            // example, with 20 candidates and offset 3, the order is 3..19, then 0..2.
            val ordered = candidates.drop(shift) + candidates.take(shift)
            val imageRects = session.imageSprites.map { it.rect }
            val spotWidth = session.cameraSettings.bounds.width * 0.1f
            val bitmap = finder.bitmap()
            // The spot keeps the bitmap's aspect ratio.
            val spotHeight = bitmap.height * spotWidth / bitmap.width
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
     * The viewport is refreshed before arranging, so the panel lays out against the current width,
     * and again after, so the viewport reflects the arranged panel.
     */
    fun relayout() {
        updateViewport()
        engine.arrange()
        updateViewport()
    }

    /**
     * A full reset also closes the panel and recomputes the sound speed ceiling from a body
     * snapshot. If the snapshot fails, it counts as empty and maxSpeed becomes null.
     */
    fun resetRun(full: Boolean) {
        activeObjects.clear()
        if (full) {
            val panel = engine
            if (panel.isOpen) {
                panel.toggle()
                relayout()
            }
        }
        if (full) {
            val sound = activeState
            val runner = simulation().runner
            val result = runCatching { Snapshots.copy(runner.world.bodies()) }
            val error = result.exceptionOrNull()
            if (error != null) {
                Log.w("SOLDERIO", "forReadSafe, " + error.message)
            }
            val bodies = result.getOrNull() ?: emptyList()
            sound.maxSpeed = bodies.filter { !it.isStatic() }.maxOfOrNull { SoundEngine.speedOf(it) }
        }
        invalidateScene()
        select(null)
        pendingTarget = null
    }

    fun beginLevel() {
        lastStartMs = System.currentTimeMillis()
        val controller = host
        val key = Sessions.levelKeyOf(controller)
        if (key != null) {
            controller.appData().forLevel(key)?.timeSpentLastUpdateTs = System.currentTimeMillis()
        }
        selectedId = null
        cameraOffset = null
        val data = levelData
        if (data != null) {
            levelHistory.add(data)
        }
        activeState.reset()
        startAmbience()
    }

    /**
     * The joint map is derived from the bodies when none is given. Library items must be BodyGroup
     * or JointLibObj; anything else throws. Only images whose files exist are kept.
     */
    fun serializeLevel(bodies: List<Body>, jointMap: Map<*, *>?): String {
        val scene = SceneData(bodies, cameraSettings.bounds, jointMap ?: LevelOps.jointMapOf(bodies))
        val items = engine.items
        val info = levelInfo
        val jointLibs = levelObjects.map { it.libObj }
        val images = levelInfo.images.filter { host.file(it.path).exists() }
        val updatedInfo = info.copy(images = images, joints = jointLibs)
        val tree = LevelCodec.tree
        val sceneJson = tree.encodeTree(scene)
        val json = LevelCodec.json
        val serializer: KSerializer<LevelSer> = LevelSer.serializer()
        val library = items.map { item ->
            when (item) {
                is BodyGroup -> tree.encodeTree(SceneData(item.bodies, null, emptyMap()))
                is JointLibObj -> json.encodeToJsonElement(JointLibObj.serializer(), item)
                else -> throw NoWhenBranchMatchedException()
            }
        }
        return json.encodeToString(serializer, LevelSer(sceneJson, ObjectsLibrarySer(library), updatedInfo))
    }

    fun setHudItems(item: Button?) {
        hudItems = if (item != null) listOf(item) else emptyList()
    }

    fun setUiControls(popup: Popup?) {
        messages = if (popup != null) listOf(popup) else emptyList()
    }

    /**
     * The aimer probes right (0) and left (π). It picks left when the right hit is past 95% of the
     * width, and right when the left hit is within 3% of the left edge. Otherwise it picks the
     * side whose hit lands farther from the centre. If either probe misses, the angle stays π.
     */
    fun select(target: SceneObject?) {
        selectedObject = target
        if (target != null) {
            val aim = aimer
            aim.angle = 0.0
            val session = aim.session
            aim.distance = AimHit.reach(session, target, 1.0f)
            val visible = session.cameraSettings.visible
            val rightHit = AimHit.of(aim)?.point
            aim.angle = 3.141592653589793
            val leftHit = AimHit.of(aim)?.point
            if (leftHit != null && rightHit != null) {
                val left = visible.left
                val width = visible.width
                val rightX = rightHit.x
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
            val panel = uiControls
            val owner = panel.session
            val viewport = owner.cameraSettings
            var compact = true
            // Bodies stay compact only if smaller than 10% of the view's world width and not
            // Material circles. Joints stay compact under 14%. Other kinds are never compact.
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
            // The limit is the screen height minus a 20% bar, plus the inset, converted to world
            // units. An anchor past it flips the panel to the opposite side.
            val limit = (view.heightPx - barHeight + view.insetY).toDouble() * view.unitsPerPixel() / view.heightPx + top
            if (anchor.y > limit) {
                panel.angle = -1.5707963267948966
            }
            selectedId = null
        }
    }

    fun updatePoints(value: Int) {
        host.appData().points = value
        points = value
    }

    fun userObjects(): List<UserObject> {
        return sceneState.items.filterIsInstance<UserObject>()
    }

    /**
     * A run starts only when no objects are active. Otherwise sounds stop, and assisted mode shows
     * a notice for 1.5 s.
     */
    fun startRun() {
        val idle = activeObjects.isEmpty()
        val controller = host
        if (idle) {
            val context = controller.appData().forLevel(getLevelName())
            // Attempts are counted only until the level is passed, and the first attempt is
            // reported once.
            if (!context.isPassed) {
                context.attemptsNum = context.attemptsNum + 1
                if (context.attemptsNum == 1) {
                    val analytics = GameController.analytics
                    analytics.track("level_first_attempt") { analytics.defaultParams() }
                }
            }
            setHudItems(null)
            // The selection is saved as a body id or "j<index>" so loadLevel can restore it.
            selectedId = (selectedObject as? UserObject)?.bodies()?.first()?.id?.toString()
                ?: run {
                    val index = (selectedObject as? JointObject)?.let { levelObjects.indexOf(it) }
                    if (index != null && index != -1) "j$index" else null
                }
            val move = levelInfo.sceneMove
            // The camera position is kept for reload only on movable scenes without a sensor. With
            // a sensor, the camera jumps to the bounds corner instead.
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
            controller.setSensorEnabled(LevelOps.sensorAvailable() && controller.appData().isSensorUsed)
            if (LevelOps.sensorAvailable() && controller.appData().isSensorUsed) {
                GameState.calibrateSensor()
            }
            if (LevelOps.sensorAvailable()) {
                // The sensor label shows for 3 s, except on tilt levels past the second attempt
                // when no max acceleration has been recorded.
                if (!LevelChecks.isTiltLevel(levelInfo) || context.attemptsNum <= 2 ||
                    controller.appData().sensorMaxAccel != null
                ) {
                    val label = Widgets.label(
                        this,
                        UiKit.text(if (controller.appData().isSensorUsed) 2131755140 else 2131755139),
                        Layout.x(0.2),
                        Layout.y(0.04)
                    )
                    messages = messages + label
                    postDelayed(3000L) { messages = messages - label }
                }
            }
            hintController.enabled = false
            overlayBox.active = true
            SceneEvents.onStart(this)
            CameraOps.lastTap = Vec(0.0, 0.0)
            CameraOps.tracking = false
            simulation().start()
            return
        }
        activeState.stopAll(false)
        if (controller.isAssisted()) {
            val notice = Widgets.notice(this, 2131755054, Layout.x(0.8), Layout.y(0.5), 0.0f)
            messages = messages + notice
            postDelayed(1500L) { messages = messages - notice }
        }
    }

    fun startAmbience() {
        val info = if (host.isReplay) null else levelInfo
        if (info != null && info.underwater) {
            val sound = activeState
            if (sound.enabled) {
                // The 4 s delay gives an uninitialized player time before the loop starts.
                val delay = if (sound.player.isInitialized()) 0L else 4000L
                sound.executor.execute(AmbienceTask(sound, delay))
            }
        }
    }

    fun stopSimulation(onDone: () -> Unit = {}) {
        val sim = simulation()
        sim.runner.whenReady({ sim.paused = true }, {
            resetRun(true)
            onDone()
        })
    }

    /**
     * While paused, this returns the original target. While running, it returns the prepared copy.
     */
    fun activeTargetBody(): Body? {
        if (simulation().paused) {
            return targetBody
        }
        return targetBodyCopy
    }

    /**
     * Retries every 3 s until the overlay view exists, with no limit.
     */
    fun initHud() {
        val controller = host
        if (controller.screen.overlayView != null) {
            hudState = Hud(controller, getLevelName())
            return
        }
        postDelayed(3000L) { initHud() }
    }

    /**
     * While paused, only objects no longer in the scene are dropped; while running, all are
     * dropped. The first dropped object, in insertion order, is recorded with the current time.
     */
    fun trackRemovals() {
        val before = activeObjects.toSet()
        val current = activeObjects
        if (simulation().paused) {
            simulation().runner.runLocked(Priority(2)) { current.retainAll(sceneState.items) }
        } else {
            current.clear()
        }
        val removed = (before subtract activeObjects).firstOrNull()
        if (removed != null) {
            stateMachine = RemovalEvent(removed, System.currentTimeMillis())
        }
    }

    fun applyPhysics(info: LevelInfo) {
        val gravityEnabled = PhysicsParam.gravityEnabled
        val gravity = info.gravity
        gravityEnabled.value = if (gravity) 1.0 else 0.0
        val sensorUsed = host.appData().isSensorUsed
        val worldVelocLimitY = PhysicsParam.worldVelocLimitY
        val worldVelocLimitX = PhysicsParam.worldVelocLimitX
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

    fun postDelayed(delayMs: Long, action: () -> Unit) {
        host.postDelayed(delayMs, action)
    }

    /**
     * The level is won when the first goal body's bounding box lies inside the target rect, with
     * touching edges counting as inside.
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

    fun getLevelContext(): AppData.LevelContext {
        return host.appData().forLevel(getLevelName())
    }

    fun controller(): Controller {
        return host
    }

    /**
     * When no level is loaded, this logs and falls back to a fixed name.
     */
    fun getLevelName(): String {
        return loadedLevelName ?: run {
            LOG.error("level not loaded", Exception())
            "lev37.ps"
        }
    }

    fun simulation(): Simulation {
        return host.simulation
    }

    fun getHalfZoom(): Float {
        return 0.5f * zoom
    }

    fun isVisible(): Boolean = levelLoaded

    // True during the first and the third 200 ms after startTime.
    fun isInTimeWindow(): Boolean {
        val elapsed = System.currentTimeMillis() - startTime
        // A negative elapsed time, for example after a clock change, gives false.
        return elapsed in 0L..200L || elapsed in 400L..600L
    }

    companion object {
        @JvmField
        val LOG = Logger("SOLDERIO:" + LevelSession::class.java.simpleName)

        @JvmStatic
        fun exportUserObjects(levelData: String): List<String> {
            val parsed = LevelCodec.parse(levelData)
            val userObjects = SceneKit.userObjects(parsed.scene.bodies)
            val exported = ArrayList<String>()
            for (userObject in userObjects) {
                val first = userObject.bodies().firstOrNull()
                val json = if (first?.userInfo()?.libraryId != null) {
                    val tree = LevelCodec.tree
                    val element = tree.encodeTree(SceneData(userObject.bodies()))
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
