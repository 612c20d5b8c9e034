package app.board

import com.solderio.JointLibObj
import com.solderio.LevelLoader
import com.solderio.PhysplayUserInfo
import com.solderio.global.LevelProgress as AppGlobals
import com.solderio.global.GameUtils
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
import app.events.EventFilter
import app.game.DispatchAction
import app.game.HelpFlow
import app.game.TutorialAction as MoveAction
import app.game.NonEmptyItems
import app.game.SceneItem
import app.game.RateActionCallback
import app.game.ResultCallback
import app.game.TutorialAction
import app.game.TutorialHandler
import app.game.ValueCallback
import app.serial.support.CloseUtils
import physics.ObjectContainer
import physics.Solid

// mode 0 drags pieces out of the library, any other mode drags pieces already on the board
open class MoveHandler(@JvmField val session: LevelSession, val bool: Boolean, val mode: Int) : Store {

    fun getState(): LevelSession = session

    override fun onRelease(point: VPos, selectedItem: Any?) {
        when (mode) {
            0 -> {
                val dragSession = selectedItem as DragSession2
                val session = session
                if (bool) {
                    session.dragOverlay.finishDrag()
                }

                session.host.activityHelper.volume.lastPosition = null

                val commands = session.snapshotHistory
                // Dropping outside the library commits the piece by removing its object from the
                // library.
                if (SceneUtils.isOutsideLibrary(dragSession.shape)) {
                    val slot = dragSession.texture
                    val library = session.worldObjects
                    library.libObjects.remove(slot.payload)
                    session.select(session.pendingTarget)
                    session.pendingTarget = null
                    // The library closes only when it has no objects left and the board has no
                    // shapes.
                    if (library.libObjects.isEmpty() && session.levelObjects.isEmpty()) {
                        library.toggleExpanded()
                    }
                    session.refreshTargets()
                    val groups = ShapeDrawer.toShapes(session.userObjects())
                    val movableGroups = groups.filter { shapeGroup ->
                        shapeGroup.getShapes().any { body ->
                            val userInfo = body.getUserData() as PhysplayUserInfo?
                            userInfo != null && userInfo.inLib
                        }
                    }
                    // Pull pieces that ended up out of bounds back towards the centre
                    for (shapeProvider in movableGroups + session.levelObjects) {
                        if (SceneUtils.isOutOfBounds(session, shapeProvider.getShape())) {
                            val shape = shapeProvider.getShape()
                            val center = shape.center
                            val halfWidth = session.zoom / 2
                            val halfHeight = session.baseHeight / 2
                            val transform = session.cameraSettings
                            // The shift is derived from the piece centre minus the world point
                            // under the middle of the view.
                            shape.translate(
                                CloseUtils.divideVector(
                                    center.vectorTo(Point2(transform.toWorldX(halfWidth), transform.toWorldY(halfHeight))),
                                    2.0
                                )
                            )
                            LevelSession.markDirty(session)
                        }
                    }
                    val tutorialHandler = TutorialHandler(session, 20)
                    // After a drop, a step task is queued with a tutorial handler and the help
                    // flow is refreshed.
                    session.getSimulation().scheduler.runOrInline(EventFilter(3), ResultCallback(tutorialHandler, session))
                    HelpFlow.updateHelpPrompts(session)

                    commands.add(SimulCommand.moveFromLib)
                } else {
                    commands.add(SimulCommand.moveInLib)
                    // A drop inside the library undoes the pick the same way a cancel does, but it
                    // also records moveInLib.
                    putBack(dragSession)
                }
            }

            else -> {
                val touchItem = selectedItem as TouchItem
                // lastMoveTime is set 10,000 ms ahead of the clock, so it is later than any time
                // stamped during this gesture.
                touchItem.lastTime = System.currentTimeMillis() + 10000
                val session = session
                session.dragOverlay.finishDrag()

                session.host.activityHelper.volume.lastPosition = null

                val libraryX = session.cameraSettings.let { it.x0 + it.viewWidth }
                // This compares screen x against the library edge. A release past the edge posts
                // the actions with 0 and records moveBackToLib; otherwise they get 1.
                if (point.x > libraryX) {
                    session.snapshotHistory.add(SimulCommand.moveBackToLib)
                    session.getSimulation().scheduler.runOrInline(UpdateAction(touchItem, 0), AddPieceAction(touchItem, this, 0))
                } else {
                    session.getSimulation().scheduler.runOrInline(UpdateAction(touchItem, 1), AddPieceAction(touchItem, this, 1))
                }

                session.pendingTarget = null
                val tutorialHandler = TutorialHandler(session, 20)
                session.getSimulation().scheduler.runOrInline(EventFilter(3), ResultCallback(tutorialHandler, session))
                HelpFlow.updateHelpPrompts(session)
            }
        }
    }

    fun putBack(dragSession: DragSession2) {
        val shape = dragSession.shape
        val session = session
        if (shape is ShapeGroup) {
            // Groups are put back through a queued action. A joint is dropped from the board
            // shapes immediately. Any other shape type throws.
            session.getSimulation().scheduler.runOrInline(ValueCallback(dragSession, 10)) { _: Any? -> refreshLayers() }
        } else if (shape is JointShape) {
            session.levelObjects = session.levelObjects - shape
        } else throw NoWhenBranchMatchedException()
        LevelSession.markDirty(session)
        session.simulator.clear()
        dragSession.texture.visible = true
        session.pendingTarget = null
        session.select(null)
    }

    /**
     * After bodies were added to, moved in or removed from the world, the board's draw order is
     * sorted again.
     */
    private fun refreshLayers() {
        session.hudState.dirty = true
        session.hudState.update(session)
    }

    override fun findTarget(point: VPos): Any? {
        val session = session
        val v = when (mode) {
            0 -> {
                val library = session.worldObjects
                if (library.expanded) {
                    // Slots are tried in order, and the first one hit returns immediately.
                    for (slot in library.items as List<SceneItem>) {
                        val libObject = slot.payload
                        val transform = slot.transform
                        val result: DragSession2? = if (libObject is JointLibObj) {
                            // The dragged joint wraps a newly built JointLibObj, not the library's
                            // own object.
                            val copy = JointLibObj(libObject.type, libObject.pt1, libObject.pt2, libObject.params)
                            val joint = JointShape(copy)
                            // The hit tolerance is 2% of the slot scale. For example, a scale of
                            // 50 gives 1.0.
                            val tolerance = transform.effViewWidth * 0.02f
                            val touchPoint = transform.screenToWorld(point)
                            val outline = joint.shape
                            if (outline.contains(touchPoint) || transform.isLineClear(touchPoint, outline, tolerance)) {
                                session.levelObjects = session.levelObjects + joint
                                val boardPoint = GameUtils.vposToPoint(point, session.cameraSettings)
                                // This shifts the outline by the difference between the finger's
                                // world point under the slot transform and under the board
                                // transform, so it appears where the finger is on the board.
                                outline.translate(GameUtils.vposToPoint(point, transform).vectorTo(boardPoint))
                                joint.updateEndpoints(session.getSimulation().scheduler)
                                // The grab offset keeps the piece at the same position relative to
                                // the finger during the drag.
                                val grabOffset = outline.center.vectorTo(boardPoint)
                                DragSession2(slot, grabOffset, joint, session.simulatedSteps, library.scrollOffset, point.y)
                            } else {
                                null
                            }
                        } else if (libObject is NonEmptyItems) {
                            val hitBody = libObject.items.firstOrNull {
                                transform.canReach(it as Solid, transform.screenToWorld(point), false)
                            }
                            if (hitBody != null) {
                                val touchPoint = transform.screenToWorld(point)
                                val bodies = CoreUtils.fetchLatestIds(LevelLoader.jsonConverter, listOf(libObject), session.simulatedSteps)
                                val bodyCenter = bodies.first().getShape().center
                                val timestamp = session.simulatedSteps
                                val offset = touchPoint.vectorTo(session.cameraSettings.screenToWorld(point))
                                session.getSimulation().scheduler.runOrInline(
                                    { container: Any? -> bodies.forEach { it.getShape().translate(offset); (container as ObjectContainer).addObject(it) } },
                                    { _: Any? -> refreshLayers() }
                                )
                                val grabOffset = bodyCenter.vectorTo(touchPoint)
                                // single() throws unless exactly one shape is built from the
                                // bodies.
                                val shapeProvider = ShapeDrawer.toShapes(bodies).single()
                                DragSession2(slot, grabOffset, shapeProvider, timestamp, library.scrollOffset, point.y)
                            } else {
                                null
                            }
                        } else throw NoWhenBranchMatchedException()
                        if (result != null) {
                            // The slot stays hidden until putBack shows it again.
                            slot.visible = false
                            LevelSession.onLibraryPick(session)
                            session.pendingTarget = result.shape
                            session.select(result.shape)
                        }
                        if (result != null) {
                            return result
                        }
                    }
                }
                // This is null when the library is closed or no slot is hit.
                null
            }

            else -> {
                val transform = session.cameraSettings

                val shapes = session.levelObjects
                val uiStack = session.hudState
                val topGroup = uiStack.sorted
                    .filterIsInstance<ShapeGroup>()
                    .reversed()
                // Board shapes are tried first, then shape groups from the topmost layer down.
                val candidates = shapes + topGroup

                // First try to find with finger inside, then with finger near
                val hasSelectable = candidates.firstOrNull {
                    isValidTarget(it, point, true)
                } ?: candidates.firstOrNull {
                    isValidTarget(it, point, false)
                }

                // Hints are looked for only when the flag is set and nothing selectable is under
                // the finger.
                if (bool && hasSelectable == null) {
                    // Find the topmost item under the finger to explain why it can't be picked
                    val selectedImage = uiStack.sorted.asReversed().firstOrNull { obj ->
                        if (obj is ShapeGroup && obj.getShapes().none { it.isFixed() }) {
                            obj.getShapes().any { transform.canReach(it, transform.screenToWorld(point), true) }
                        } else if (obj is ImageShape) {
                            val image = obj.image
                            val activeSession = AppGlobals.activeGame.gameStore
                            val activeTransform = activeSession.cameraSettings
                            // The image bounds come from the cached bitmap at the current screen
                            // scale, converted back to world lengths. With no cached bitmap the
                            // image is never hit.
                            val imageScale = activeTransform.toViewWidth(image.size)
                            val bitmap = activeSession.simulator.getNamedBitmap(image.name, imageScale)
                            val bounds = if (bitmap != null) {
                                val width = activeTransform.toWorldWidth(bitmap.width.toFloat())
                                val height = activeTransform.toWorldWidth(bitmap.height.toFloat())
                                Rectangle(image.x, image.y, width, height, image.angle)
                            } else {
                                null
                            }
                            bounds != null && bounds.contains(transform.screenToWorld(point))
                        } else {
                            false
                        }
                    }

                    if (selectedImage != null) {
                        // Give hint
                        val group = selectedImage as? ShapeGroup
                        if (group != null) {
                            val itemList = group.getShapes()
                            val allMovable = itemList.all {
                                val userInfo = it.getUserData() as PhysplayUserInfo?
                                userInfo != null && userInfo.inLib
                            }
                            // The hint is shown only when at least one body in the group is not
                            // movable.
                            if (!allMovable) {
                                showHint(this, 2131755014)
                            }
                        }
                        if (selectedImage is ImageShape) {
                            showHint(this, 2131755015)
                        }
                    }
                }
                val touchItem = if (hasSelectable != null) {
                    // This is the offset from the finger's world point to the shape centre.
                    val vPos = hasSelectable.getShape().center.vectorTo(transform.screenToWorld(point))
                    val c = System.currentTimeMillis()
                    TouchItem(hasSelectable, vPos, c)
                } else {
                    null
                }
                if (touchItem != null) {
                    session.host.activityHelper.volume.onPosition(point)
                    session.pendingTarget = hasSelectable
                    session.select(hasSelectable)
                    session.dragOverlay.beginDrag(point, touchItem.node, touchItem)
                }
                touchItem
            }
        }
        return v
    }

    /**
     * Mode 0 always tests with false and ignores the caller's flag.
     */
    open fun isValidTarget(shape: ShapeProvider, point: VPos, ignore: Boolean) = when (mode) {
        0 -> SceneUtils.hits(this, shape, point, false)
        else -> SceneUtils.hits(this, shape, point, ignore)
    }

    open fun applyMove(point: VPos, oldPoint: VPos?, item: Selectable) {
        when (mode) {
            0 -> SceneUtils.onMove(this, point, oldPoint, item as DragSession2)
            else -> SceneUtils.onMove(this, point, oldPoint, item as TouchItem)
        }
    }

    open fun updateSlide(point: VPos, touchItem: TouchItem) {
        val session = session
        session.host.activityHelper.volume.onPosition(point)
        session.dragOverlay.session?.lastPoint = point
        val transform = session.cameraSettings
        val shapeProvider = touchItem.node
        if (shapeProvider is JointShape) {
            val outline = shapeProvider.shape
            val center = outline.center
            val touchPoint = transform.screenToWorld(point)
            val offset = touchItem.pose
            val extraOffset = touchItem.pendingPath
            val delta = center.vectorTo(
                touchPoint.minus(if (extraOffset != null) CloseUtils.addVectors(extraOffset, offset) else offset)
            )
            outline.translate(delta)
            // Undo the move when it would leave the board
            if (SceneUtils.isOutOfBounds(session, shapeProvider.shape)) {
                outline.translate(CloseUtils.negateVector(delta))
            }
            shapeProvider.updateEndpoints(session.getSimulation().scheduler)
            LevelSession.markDirty(session)
            return
        }
        if (shapeProvider !is ShapeGroup) {
            throw NoWhenBranchMatchedException()
        }
        val delta = shapeProvider.getShape().center.vectorTo(transform.screenToWorld(point))
        val offset = touchItem.pose
        val extraOffset = touchItem.pendingPath
        val distance = transform.toViewWidth(
            CloseUtils.addVectors(
                delta,
                CloseUtils.negateVector(if (extraOffset != null) CloseUtils.addVectors(extraOffset, offset) else offset)
            ).value
        )
        // "Close" means the finger is within 1% of the view width of its grab position, measured
        // in screen units. For example, a width of 1080 gives a threshold of 10.8.
        val close = distance < session.zoom * 0.01

        // For the first 200 ms a move that stays close is ignored, so small jitter at touch-down
        // does not start a drag.
        if (!GraphicsUtils.isExpired(touchItem.startTime, 200L) && close) {
            return
        }
        // The grab offset is re-taken from the current finger position only while it still equals
        // the initial offset and the board zoom is exactly 1.0.
        if (close && touchItem.pose == touchItem.path && BoardRenderer.scale == 1.0f) {
            touchItem.pose = shapeProvider.getShape().center.vectorTo(transform.screenToWorld(point))
        }
        // This reads as (!close && !settling) || pending != null. A far move, or any move while
        // one is pending, posts a move action right away.
        if (!close && !touchItem.locked || touchItem.pendingPath != null) {
            touchItem.lastTime = System.currentTimeMillis()
            session.getSimulation().scheduler.runOrInline(MoveAction(this, touchItem, point, 4), ValueCallback(this, 11))
            return
        }
        val now = System.currentTimeMillis()
        // Otherwise the item is marked as settling and the move is handed to a callback delayed by
        // 100 ms instead of being applied now.
        touchItem.locked = true
        AppGlobals.scheduleDelayed(100L, RateActionCallback(now, touchItem, this, point))
    }

    override fun onDrag(point: VPos, selectedItem: Any?) {
        when (mode) {
            0 -> {
                val dragSession = selectedItem as DragSession2
                val session = session
                if (bool) {
                    val indicator = session.dragOverlay.session
                    if (indicator != null) {
                        indicator.lastPoint = point
                    } else {
                        // The overlay is shown once the dragged shape has left the library, and is
                        // then only repositioned.
                        val shape = dragSession.shape
                        if (SceneUtils.isOutsideLibrary(shape)) {
                            session.dragOverlay.beginDrag(point, shape, null)
                        }
                    }
                }
                session.host.activityHelper.volume.onPosition(point)
                val transform = session.cameraSettings
                // Library drags are applied through the engine queue, not directly.
                session.getSimulation().scheduler.runOrInline(
                    MoveApplier(dragSession, transform, point, this),
                    MoveAction(point, this, dragSession, 3)
                )
            }

            else -> updateSlide(point, selectedItem as TouchItem)
        }
    }

    override fun onCancel(selectedItem: Any?) {
        when (mode) {
            0 -> {
                // Cancelling a library drag puts the piece back without recording a command.
                putBack(selectedItem as DragSession2)
            }

            else -> {
                // Cancel on the board posts no action; it only hides the overlay and clears the
                // selection.
                val touchItem = selectedItem as TouchItem
                session.dragOverlay.finishDrag()
                session.pendingTarget = null
            }
        }
    }

    companion object {
        @JvmStatic
        fun showHint(handler: MoveHandler, messageId: Int) {
            // The hint text is sized at 4% in relative units.
            val effect = TextEffects.createCenteredLabel(handler.session, messageId, MenuUtils.createSize(0.5), MenuUtils.createSize(0.5), MenuUtils.createSpacing(0.04), 1.0f)
            val session = handler.session
            session.uiControls = session.uiControls + effect
            // After 1500 ms a DispatchAction carrying the effect is posted.
            AppGlobals.scheduleDelayed(1500L, DispatchAction(16, handler, effect))
        }
    }
}
