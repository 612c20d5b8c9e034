/*
 * Handles touch gestures that move pieces, either out of the level's library (mode 0) or around
 * the board (any other mode). findTarget runs first and builds the drag item: a DragSession2 for a
 * library pick or a TouchItem for a board piece. onDrag then receives that item on each move, and
 * onRelease or onCancel receive it once at the end. Moves are posted to the simulation's scheduler
 * rather than applied directly. The handler shares state with the LevelSession: the selected
 * shape, the list of joint shapes, the drag overlay and the touch indicator. The private
 * extensions at the end map the names used here onto session, view and item members.
 */
package app.board

import com.solderio.R
import com.solderio.LevelLoader as AppState
import com.solderio.JointLibObj
import com.solderio.PhysplayUserInfo
import com.solderio.global.LevelProgress as AppGlobals
import com.solderio.global.GameUtils as GameUtilities
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession
import com.solderio.global.SimulCommand
import com.solderio.global.VPos
import app.util2.CoreUtils
import app.hint.MenuUtils
import app.hint.TextEffects
import geom.Point2
import geom.Rectangle
import app.render.BoardRenderer
import app.render.ImageShape
import app.render.JointShape
import app.render.ShapeDrawer
import app.render.ShapeGroup
import app.render.ShapeProvider
import app.events.EventFilter as StepTask
import app.game.DispatchAction
import app.game.HelpFlow
import app.game.TutorialAction as MoveAction
import app.game.NonEmptyItems
import app.game.RateActionCallback
import app.game.ResultCallback
import app.game.TutorialAction
import app.game.TutorialHandler
import app.serial.support.CloseUtils
import app.serial.support.CloseUtils as JsonDecoderBase
import app.board.MoveApplier as LibraryDragAction
import app.game.BoardView
import app.game.MainGameActivityHelper
import app.game.PositionTracker
import app.game.SceneItem
import app.game.SoundManager
import app.game.ValueCallback
import app.hint.CanvasDrawable
import app.motion.Simulator
import app.motion.SimulatorScheduler
import app.render.DrawOrderSorter
import com.solderio.PImage
import com.solderio.global.ImageCache
import com.solderio.global.LevelProgress
import com.solderio.global.ViewTransform
import geom.Shape
import geom.Vector
import physics.ObjectContainer
import physics.Solid

// mode 0 drags pieces out of the library, any other mode drags pieces already on the board
open class MoveHandler(@JvmField val session: LevelSession, val bool: Boolean, val mode: Int) : Store {

    /**
     * Ends a drag. In mode 0 the piece either leaves the library for good or is put back. In other
     * modes a queued update sends the board piece to the library or leaves it on the board.
     */
    override fun onRelease(point: VPos, selectedItem: Any?) {
        when (mode) {
            0 -> {
                val dragSession = selectedItem as DragSession2
                val session = session
                // The overlay is only shown in onDrag when bool is set, so it is only hidden under
                // the same flag.
                if (bool) {
                    session.dragOverlay.hide()
                }

                session.host.activityHelper.touchIndicator.position = null

                val commands = session.commands
                // A drop outside the library commits the pick. A drop still inside it counts as a
                // move within the library and undoes the pick.
                if (SceneUtils.isOutsideLibrary(dragSession.shape)) {
                    val slot = dragSession.slot
                    val library = session.library
                    // Removing the slot's object means the same library entry cannot be picked a
                    // second time.
                    library.objects.remove(slot.obj)
                    // select receives the current selection before the field is cleared, so the
                    // two steps must stay in this order.
                    session.select(session.selected)
                    session.selected = null
                    // The library closes only when it holds no objects and the level holds no
                    // joint shapes.
                    if (library.objects.isEmpty() && session.shapes.isEmpty()) {
                        library.close()
                    }
                    session.onLibraryChanged()
                    val groups = session.groups()
                    // A group counts as movable when at least one of its bodies has user info with
                    // the inLib flag set.
                    val movableGroups = groups.filter { shapeGroup ->
                        shapeGroup.bodies().any { body ->
                            val userInfo = body.userData() as PhysplayUserInfo?
                            userInfo != null && userInfo.movable
                        }
                    }
                    // Pull pieces that ended up out of bounds back towards the centre
                    for (shapeProvider in movableGroups + session.shapes) {
                        if (SceneUtils.isOutOfBounds(session, shapeProvider.shape())) {
                            val shape = shapeProvider.shape()
                            val center = shape.center()
                            val halfWidth = session.width / 2
                            val halfHeight = session.height / 2
                            val transform = session.viewTransform
                            // The vector from the piece's centre to the world point under the
                            // view's centre (half of session.width and height) is divided by 2.0.
                            // The piece therefore moves half way there: a centre at (10, 0) with
                            // the view centre at (0, 0) moves by (-5, 0) and ends at (5, 0). A
                            // piece that is still out of bounds is not moved again.
                            shape.move(
                                JsonDecoderBase.scaled(
                                    center.minus(Point2(transform.toWorldX(halfWidth), transform.toWorldY(halfHeight))),
                                    2.0
                                )
                            )
                            session.redraw()
                        }
                    }
                    // The same tutorial step, StepTask(3) with a TutorialHandler of 20, is posted
                    // on both release paths of both modes.
                    val tutorialHandler = TutorialHandler(session, 20)
                    session.engine().queue.post(StepTask(3), ResultCallback(tutorialHandler, session))
                    HelpFlow.update(session)

                    // The command recorded in the snapshot history tells which way the drag ended.
                    commands.add(SimulCommand.moveFromLib)
                } else {
                    commands.add(SimulCommand.moveInLib)
                    putBack(dragSession)
                }
            }

            else -> {
                val touchItem = selectedItem as TouchItem
                // On every queued move, updateSlide resets this time to the current time. Here the
                // release pushes it 10000 ms past the current time instead.
                touchItem.lastMoveTime = System.currentTimeMillis() + 10000
                val session = session
                session.dragOverlay.hide()

                session.host.activityHelper.touchIndicator.position = null

                // libraryX is x0 + viewWidth, the right edge of the view. With x0 = 0 and
                // viewWidth = 800, a release at x = 820 posts kind 0 and records moveBackToLib,
                // while a release at x = 400 posts kind 1 and records no command.
                val libraryX = session.viewTransform.libraryX
                if (point.x > libraryX) {
                    session.commands.add(SimulCommand.moveBackToLib)
                    session.engine().queue.post(UpdateAction(touchItem, 0), AddPieceAction(touchItem, this, 0))
                } else {
                    session.engine().queue.post(UpdateAction(touchItem, 1), AddPieceAction(touchItem, this, 1))
                }

                session.selected = null
                val tutorialHandler = TutorialHandler(session, 20)
                session.engine().queue.post(StepTask(3), ResultCallback(tutorialHandler, session))
                HelpFlow.update(session)
            }
        }
    }

    /**
     * Undoes a library pick. It is called on a drop inside the library and on a cancelled mode-0
     * drag. Group pieces are withdrawn through a queued callback. A joint shape is dropped from
     * the session's shapes, where findTarget added it. Any other shape type throws.
     */
    fun putBack(dragSession: DragSession2) {
        val shape = dragSession.shape
        val session = session
        if (shape is ShapeGroup) {
            session.engine().queue.post(ValueCallback(dragSession, 10), TutorialAction(7, session, dragSession))
        } else if (shape is JointShape) {
            session.shapes = session.shapes - shape
        } else throw NoWhenBranchMatchedException()
        session.redraw()
        // The image cache is cleared after every put-back, whatever the piece type.
        session.imageCache.invalidate()
        // The slot was hidden when the piece was picked, so showing it again restores the library
        // as it was.
        dragSession.slot.visible = true
        session.selected = null
        session.select(null)
    }

    /**
     * Returns the drag item for a touch, or null when nothing can be picked. A found item is also
     * made the session's selection before it is returned.
     */
    override fun findTarget(point: VPos): Any? {
        val session = session
        val v = when (mode) {
            0 -> {
                val library = session.library
                // A closed library yields null at once. When it is open, slots are tried in list
                // order and the first hit wins.
                if (library.isOpen) {
                    for (slot in library.slots) {
                        val libObject = slot.obj
                        val transform = slot.transform
                        val result: DragSession2? = if (libObject is JointLibObj) {
                            // The joint is built from a fresh JointLibObj with the same fields, so
                            // moving its outline leaves the library's object where it is.
                            val copy = JointLibObj(libObject.kind, libObject.anchorA, libObject.anchorB, libObject.options)
                            val joint = JointShape(copy)
                            // The near-hit tolerance is 2% of the slot transform's effective view
                            // width. A width of 500 gives a tolerance of 10.
                            val tolerance = transform.scale * 0.02f
                            val touchPoint = transform.toWorld(point)
                            val outline = joint.outline
                            // A touch counts as a hit when it is inside the outline, or when
                            // isLineClear holds for the outline within the tolerance.
                            if (outline.contains(touchPoint) || transform.isNear(touchPoint, outline, tolerance)) {
                                // The joint joins the level's shapes right away, so it is drawn on
                                // the board while it is dragged.
                                session.shapes = session.shapes + joint
                                val boardPoint = GameUtils.worldPoint(point, session.viewTransform)
                                // The outline is shifted by the difference between the touch point
                                // under the slot's transform and the same point under the board's
                                // transform. This carries it from library coordinates to board
                                // coordinates.
                                outline.move(GameUtils.worldPoint(point, transform).minus(boardPoint))
                                joint.attach(session.engine().queue)
                                // The grab offset keeps the piece at the same distance from the
                                // finger for the rest of the drag.
                                val grabOffset = outline.center().minus(boardPoint)
                                DragSession2(slot, grabOffset, joint, session.timestamp, library.scrollOffset, point.y)
                            } else {
                                null
                            }
                        } else if (libObject is NonEmptyItems) {
                            // Only the first body that the slot transform reaches at the touch
                            // point is tested, with the safe flag off.
                            val hitBody = libObject.items.firstOrNull {
                                transform.hits(it, transform.toWorld(point), false)
                            }
                            if (hitBody != null) {
                                val touchPoint = transform.toWorld(point)
                                // The bodies come from CoreUtils.fetchLatestIds for this one
                                // library object at the session's current step count.
                                val bodies = CoreUtils.fetchLatestIds(AppState.jsonConverter, listOf(libObject), session.timestamp)
                                val bodyCenter = bodies.first().shape().center()
                                val timestamp = session.timestamp
                                // The offset between the slot-space and board-space touch points
                                // goes to the kind-8 callback. The kind-9 callback receives this
                                // handler and the bodies.
                                val offset = touchPoint.minus(session.viewTransform.toWorld(point))
                                session.engine().queue.post(
                                    TutorialAction(8, bodies, offset),
                                    TutorialAction(9, this, bodies)
                                )
                                val grabOffset = bodyCenter.minus(touchPoint)
                                // single() throws unless the bodies give exactly one shape.
                                val shapeProvider = ShapeDrawer.buildShapes(bodies).single()
                                DragSession2(slot, grabOffset, shapeProvider, timestamp, library.scrollOffset, point.y)
                            } else {
                                null
                            }
                        } else throw NoWhenBranchMatchedException()
                        // Hiding the slot, marking the session dirty and selecting the shape
                        // happen only for the slot that was hit, just before it is returned.
                        if (result != null) {
                            slot.visible = false
                            LevelSession.onLibraryPick(session)
                            session.selected = result.shape
                            session.select(result.shape)
                        }
                        if (result != null) {
                            return result
                        }
                    }
                }
                null
            }

            else -> {
                val transform = session.viewTransform

                val shapes = session.shapes
                val uiStack = session.layers
                // Groups are taken from the sorted layer items in reverse order. Joint shapes are
                // always tried before any group.
                val topGroup = uiStack.items
                    .filterIsInstance<ShapeGroup>()
                    .reversed()
                val candidates = shapes + topGroup

                // First try to find with finger inside, then with finger near
                val hasSelectable = candidates.firstOrNull {
                    hits(it, point, true)
                } ?: candidates.firstOrNull {
                    hits(it, point, false)
                }

                // A hint is looked for only when bool is set and neither pass found a piece.
                if (bool && hasSelectable == null) {
                    // Find the topmost item under the finger to explain why it can't be picked
                    val selectedImage = uiStack.items.asReversed().firstOrNull { obj ->
                        if (obj is ShapeGroup && obj.bodies().none { it.isLocked() }) {
                            obj.bodies().any { transform.hits(it, transform.toWorld(point), true) }
                        } else if (obj is ImageShape) {
                            val image = obj.image
                            // The image size comes from the active game's session and transform,
                            // while the touch point is converted with this session's transform.
                            val activeSession = AppGlobals.activity.session
                            val activeTransform = activeSession.viewTransform
                            val imageScale = activeTransform.toScreenLength(image.scale)
                            val bitmap = activeSession.imageCache.get(image.name, imageScale)
                            // An image with no cached bitmap at that scale has no bounds, so it
                            // cannot be the item found.
                            val bounds = if (bitmap != null) {
                                val width = activeTransform.toWorldLength(bitmap.width)
                                val height = activeTransform.toWorldLength(bitmap.height)
                                Rectangle(image.x, image.y, width, height, image.angle)
                            } else {
                                null
                            }
                            bounds != null && bounds.contains(transform.toWorld(point))
                        } else {
                            false
                        }
                    }

                    if (selectedImage != null) {
                        // Give hint
                        val group = selectedImage as? ShapeGroup
                        if (group != null) {
                            val itemList = group.bodies()
                            val allMovable = itemList.all {
                                val userInfo = it.userData() as PhysplayUserInfo?
                                userInfo != null && userInfo.movable
                            }
                            // The not-movable hint appears only when some body lacks the inLib
                            // flag, so a group whose bodies are all movable gets no hint. An image
                            // always gets its own hint.
                            if (!allMovable) {
                                showHint(this, R.string.hint_piece_not_movable)
                            }
                        }
                        if (selectedImage is ImageShape) {
                            showHint(this, R.string.hint_picture_not_movable)
                        }
                    }
                }
                val touchItem = if (hasSelectable != null) {
                    // The stored offset runs from the shape's centre to the touch point in world
                    // space. updateSlide compares each later move against it.
                    val vPos = hasSelectable.shape().center().minus(transform.toWorld(point))
                    val c = System.currentTimeMillis()
                    TouchItem(hasSelectable, vPos, c)
                } else {
                    null
                }
                if (touchItem != null) {
                    session.host.activityHelper.touchIndicator.update(point)
                    session.selected = hasSelectable
                    session.select(hasSelectable)
                    // The overlay receives the TouchItem, while the library path in onDrag passes
                    // null.
                    session.dragOverlay.show(point, touchItem.shape, touchItem)
                }
                touchItem
            }
        }
        return v
    }

    /**
     * Open so a subclass can change what counts as a hit. In mode 0 the ignore flag is dropped and
     * false is always passed.
     */
    open fun isValidTarget(shape: ShapeProvider, point: VPos, ignore: Boolean) = when (mode) {
        0 -> SceneUtils.hits(this, shape, point, false)
        else -> SceneUtils.hits(this, shape, point, ignore)
    }

    /**
     * The item is cast to the type findTarget created for the current mode. An item of the other
     * type throws ClassCastException.
     */
    open fun applyMove(point: VPos, oldPoint: VPos?, item: Selectable) {
        when (mode) {
            0 -> SceneUtils.onMove(this, point, oldPoint, item as DragSession2)
            else -> SceneUtils.onMove(this, point, oldPoint, item as TouchItem)
        }
    }

    /**
     * Moves a board piece under the finger. A joint shape moves at once. A group either moves
     * through a queued action or has its move deferred by 100 ms.
     */
    open fun updateSlide(point: VPos, touchItem: TouchItem) {
        val session = session
        session.host.activityHelper.touchIndicator.update(point)
        session.dragOverlay.indicator?.point = point
        val transform = session.viewTransform
        val shapeProvider = touchItem.shape
        if (shapeProvider is JointShape) {
            val outline = shapeProvider.outline
            val center = outline.center()
            val touchPoint = transform.toWorld(point)
            val offset = touchItem.offset
            val extraOffset = touchItem.extraOffset
            // The target point is the touch point offset by the stored offset, or by offset plus
            // extraOffset when extraOffset is set.
            val delta = center.minus(
                touchPoint.offset(if (extraOffset != null) JsonDecoderBase.combined(extraOffset, offset) else offset)
            )
            outline.move(delta)
            // Undo the move when it would leave the board
            if (SceneUtils.isOutOfBounds(session, shapeProvider.outline)) {
                // Moving back by the inverted delta restores the outline exactly, so a move that
                // would leave the board has no effect.
                outline.move(JsonDecoderBase.inverted(delta))
            }
            // The joint's endpoints are updated after the outline has moved, or after it has been
            // moved back.
            shapeProvider.attach(session.engine().queue)
            session.redraw()
            return
        }
        if (shapeProvider !is ShapeGroup) {
            throw NoWhenBranchMatchedException()
        }
        val delta = shapeProvider.shape().center().minus(transform.toWorld(point))
        val offset = touchItem.offset
        val extraOffset = touchItem.extraOffset
        val distance = transform.toScreenLength(
            CloseUtils.distance(
                delta,
                if (extraOffset != null) JsonDecoderBase.combined(extraOffset, offset) else offset
            ).value
        )
        // close means the finger is within 1% of session.width, in screen length, of where the
        // stored offset puts it. A width of 1000 gives a limit of 10.
        val close = distance < session.width * 0.01

        // Within 200 ms of the touch start, small motions are ignored.
        if (!GraphicsUtils.isExpired(touchItem.startTime, 200L) && close) {
            return
        }
        // The offset is taken again from the current finger position only while it still equals
        // the initial offset and the renderer's scale is exactly 1.0.
        if (close && touchItem.offset == touchItem.initialOffset && BoardRenderer.zoom == 1.0f) {
            touchItem.offset = shapeProvider.shape().center().minus(transform.toWorld(point))
        }
        // && binds tighter than ||. The move is queued either when it is not close and no move is
        // settling, or whenever a pending path exists. Otherwise the item is marked as settling
        // and a rate check is scheduled 100 ms later.
        if (!close && !touchItem.settling || touchItem.pending != null) {
            touchItem.lastMoveTime = System.currentTimeMillis()
            session.engine().queue.post(MoveAction(this, touchItem, point, 4), ValueCallback(this, 11))
            return
        }
        val now = System.currentTimeMillis()
        touchItem.settling = true
        AppGlobals.postDelayed(100L, RateActionCallback(now, touchItem, this, point))
    }

    /**
     * In mode 0 the overlay appears once the piece leaves the library, and after that it only
     * follows the finger. Each move posts a library drag step followed by a kind-3 action.
     */
    override fun onDrag(point: VPos, selectedItem: Any?) {
        when (mode) {
            0 -> {
                val dragSession = selectedItem as DragSession2
                val session = session
                if (bool) {
                    val indicator = session.dragOverlay.indicator
                    if (indicator != null) {
                        indicator.point = point
                    } else {
                        val shape = dragSession.shape
                        if (SceneUtils.isOutsideLibrary(shape)) {
                            session.dragOverlay.show(point, shape, null)
                        }
                    }
                }
                session.host.activityHelper.touchIndicator.update(point)
                val transform = session.viewTransform
                session.engine().queue.post(
                    LibraryDragAction(dragSession, transform, point, this),
                    MoveAction(point, this, dragSession, 3)
                )
            }

            else -> dragOnBoard(point, selectedItem as TouchItem)
        }
    }

    /**
     * In mode 0 a cancel undoes the pick. In other modes it only hides the overlay and clears the
     * selection, and posts no move.
     */
    override fun onCancel(selectedItem: Any?) {
        when (mode) {
            0 -> {
                putBack(selectedItem as DragSession2)
            }

            else -> {
                val touchItem = selectedItem as TouchItem
                session.dragOverlay.hide()
                session.selected = null
            }
        }
    }

    // Stays the one overridable move on the board (HighlightTool's updateSlide).
    private fun dragOnBoard(point: VPos, touchItem: TouchItem) = updateSlide(point, touchItem)

    /**
     * findTarget calls this, so an override of isValidTarget also changes which board pieces can
     * be picked.
     */
    private fun hits(shape: ShapeProvider, point: VPos, ignore: Boolean) = isValidTarget(shape, point, ignore)

    companion object {
        @JvmStatic
        fun showHint(handler: MoveHandler, messageId: Int) {
            // The centred label uses sizes of 0.5 and 0.5 and a spacing of 0.04. The same session
            // receives the effect.
            val effect = TextEffects.createCenteredLabel(handler.session, messageId, MenuUtils.createSize(0.5), MenuUtils.createSize(0.5), MenuUtils.createSpacing(0.04), 1.0f)
            val session = handler.session
            session.effects = session.effects + effect
            // After 1500 ms, DispatchAction kind 16 runs with this handler and the label.
            AppGlobals.postDelayed(1500L, DispatchAction(16, handler, effect))
        }
    }
}

// The names this file uses for members that stand elsewhere under other names.
private val LevelSession.commands get() = snapshotHistory
private val LevelSession.library get() = worldObjects
/**
 * The selection is kept in the session's pendingTarget field, so any other code that reads that
 * field sees the piece being dragged.
 */
private var LevelSession.selected: ShapeProvider?
    get() = pendingTarget
    set(value) { pendingTarget = value }
private var LevelSession.shapes: List<JointShape>
    get() = levelObjects
    set(value) { levelObjects = value }
private fun LevelSession.onLibraryChanged() = refreshTargets()
private fun LevelSession.groups() = ShapeDrawer.toShapes(userObjects())
private val LevelSession.width get() = zoom
private val LevelSession.height get() = baseHeight
private val LevelSession.viewTransform get() = cameraSettings
private fun LevelSession.redraw() = LevelSession.markDirty(this)
private fun LevelSession.engine() = getSimulation()
private val LevelSession.imageCache get() = simulator
private val LevelSession.timestamp get() = simulatedSteps
private val LevelSession.layers get() = hudState
private var LevelSession.effects: List<CanvasDrawable>
    get() = uiControls
    set(value) { uiControls = value }
private val Simulator.queue get() = scheduler
private fun BoardController.hide() = finishDrag()
private fun BoardController.show(point: VPos, shape: ShapeProvider, touch: TouchItem?) = beginDrag(point, shape, touch)
private val BoardController.indicator get() = session
private var DragSession.point: VPos
    get() = lastPoint
    set(value) { lastPoint = value }
private val SoundManager.touchIndicator get() = volume
private var PositionTracker.position: VPos?
    get() = lastPosition
    set(value) { lastPosition = value }
private fun PositionTracker.update(point: VPos) = onPosition(point)
private val DragSession2.slot get() = texture
private val SceneItem.obj get() = payload
private val BoardView.objects get() = libObjects
private val BoardView.isOpen get() = expanded
/**
 * The cast to List<SceneItem> is unchecked, so a wrong element type only fails when a slot is
 * used.
 */
private val BoardView.slots get() = items as List<SceneItem>
private fun BoardView.close() = toggleExpanded()
private fun ShapeGroup.bodies(): List<Solid> = getShapes()
private fun Solid.userData() = getUserData()
private fun Solid.shape() = getShape()
// A body's locked flag is the one createBody sets as isDynamic, as MultiAdapter (13Dxp, on unless a
// level file says no), JointLibObj (a thread's links) and ObjectContainer read it.
private fun Solid.isLocked() = isDynamic()
/**
 * This flag both picks the movable groups on release and decides the not-movable hint.
 */
private val PhysplayUserInfo.movable get() = inLib
private fun ShapeProvider.shape() = getShape()
private fun Shape.center() = getCenter()
private fun Shape.move(v: Vector) = translate(v)
/**
 * Every point subtraction in this file, including the operator form, is the left point's vectorTo
 * with the right point as argument.
 */
private operator fun Point2.minus(other: Point2) = vectorTo(other)
/**
 * The argument is a Vector, so this resolves to Point2's own minus and not to the extension above.
 */
private fun Point2.offset(v: Vector) = minus(v)
private val ViewTransform.scale get() = effViewWidth
private fun ViewTransform.toWorld(point: VPos) = screenToWorld(point)
private fun ViewTransform.isNear(point: Point2, shape: Shape, w: Float) = isLineClear(point, shape, w)
private fun ViewTransform.hits(body: Any?, point: Point2, safe: Boolean) = canReach(body as Solid, point, safe)
private fun ViewTransform.toScreenLength(d: Double) = toViewWidth(d)
private fun ViewTransform.toWorldLength(i: Int) = toWorldWidth(i.toFloat())
private val JointShape.outline get() = shape
private fun JointShape.attach(scheduler: SimulatorScheduler) = updateEndpoints(scheduler)
private fun ShapeDrawer.buildShapes(bodies: List<Solid>) = toShapes(bodies)
private val DrawOrderSorter.items get() = sorted
private val LevelProgress.activity get() = activeGame
private val MainGameActivityHelper.session get() = gameStore
/**
 * The task is wrapped in a lambda, so any Function0 can be scheduled.
 */
private fun LevelProgress.postDelayed(ms: Long, task: Function0<*>) = scheduleDelayed(ms) { task.invoke() }
private val PImage.scale get() = size
private fun ImageCache.get(name: String, scale: Float) = getNamedBitmap(name, scale)
private var TouchItem.lastMoveTime: Long
    get() = lastTime
    set(value) { lastTime = value }
private val TouchItem.shape get() = node
private var TouchItem.offset: Vector
    get() = pose
    set(value) { pose = value }
/**
 * extraOffset and pending both read pendingPath, so updateSlide adds the pending path to the
 * offset and also queues a move whenever it is set.
 */
private val TouchItem.extraOffset get() = pendingPath
private val TouchItem.initialOffset get() = path
private var TouchItem.settling: Boolean
    get() = locked
    set(value) { locked = value }
private val TouchItem.pending get() = pendingPath
private val BoardRenderer.zoom get() = scale
/**
 * Adding the negated second vector gives the difference a - b. Its length is read through value in
 * updateSlide.
 */
private fun CloseUtils.distance(a: Vector, b: Vector) = addVectors(a, negateVector(b))
/**
 * Divides the vector, so a divisor of 2.0 halves it.
 */
private fun CloseUtils.scaled(v: Vector, d: Double) = divideVector(v, d)
private fun CloseUtils.combined(a: Vector, b: Vector) = addVectors(a, b)
private fun CloseUtils.inverted(v: Vector) = negateVector(v)
// The put-back and library-pick callbacks are GameFlowCallback's kinds 7, 8 and 9.
private fun TutorialAction(kind: Int, target: Any?, payload: Any?) = app.game.GameFlowCallback(kind, target, payload)
// After a drop the placement is checked (updateSelection fills selectedObjects) before the first
// level's hint reads it.
private fun HelpFlow.update(session: LevelSession) {
    session.updateSelection()
    updateFirstLevelHint(session)
}
private val JointLibObj.kind get() = type
private val JointLibObj.anchorA get() = startPoint
private val JointLibObj.anchorB get() = endPoint
private val JointLibObj.options get() = params
/**
 * The library starts at the right edge of the view, so any screen x beyond x0 + viewWidth counts
 * as over it.
 */
private val ViewTransform.libraryX get() = x0 + viewWidth
private fun ImageCache.invalidate() = clear()

private object GameUtils {
    // Used by findTarget to map the same screen point through either the board's transform or a
    // slot's transform.
    fun worldPoint(point: VPos, transform: ViewTransform) = GameUtilities.vposToPoint(point, transform)
}
/** A piece taken out of the library changes the level: it is drawn again, as any edit is. */
private fun LevelSession.Companion.onLibraryPick(session: LevelSession) = LevelSession.markDirty(session)
