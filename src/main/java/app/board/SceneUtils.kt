/*
 * Computes camera motion, touch hit tests, drag rotation and an on-screen gravity indicator for a
 * level session, plus the end points of joints. The singleton keeps camera state between calls.
 * updateCameraFollow, smoothCamera and updateCameraPan each read the session's current view, work
 * out a new position, store a copied camera through withOffset and stamp lastMoveTime. The hit
 * tests convert taps to world coordinates with the session's camera before testing shapes, and
 * onMove runs such a test before it starts rotating a dragged item. The private objects and
 * extensions at the end map the names used in the methods onto members of the imported types.
 */
package app.board

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import app.util2.CoreUtils
import com.solderio.PhysplayUserInfo
import com.solderio.global.ViewTransform as CameraSettings
import com.solderio.global.LevelProgress
import com.solderio.global.GraphicsUtils as Globals
import com.solderio.global.LevelSession as LevelState
import com.solderio.global.ObjWithTime as PendingRemoval
import com.solderio.global.VPos as TapPoint
import com.solderio.global.GameUtils
import world.LoggerHolder as Logs
import world.PhysParam
import world.WorldView as ViewRect
import app.game.PinType as JointType
import geom.Point2 as GPoint
import geom.Rectangle as GRect
import geom.Shape as GShape
import geom.Vectors
import geom.PolarVector
import geom.CartesianVector as Vector2D
import app.hint.OvalButton as HudPanel
import app.render.ShapeProvider as BoardItem
import app.render.ShapeGroup as EntityItem
import app.render.JointShape as JointItem
import app.render.BoardRenderer as ZoomState
import physics.Solid as Entity
import physics.Joint
import physics.ItemPair as RigidJoint
import app.util3.Helpers as GameSettings
import app.serial.support.CloseUtils as VectorMath
import app.board.Selectable as DragTarget
import app.game.MainGameActivityHelper
import app.hint.MenuScreen
import app.hint.SizedNode
import app.motion.Simulator
import app.motion.SimulationState
import app.motion.SimulatorScheduler
import com.solderio.JointLibObj
import com.solderio.LevelInfo
import com.solderio.SceneMoveParams
import geom.Vector
import physics.ObjectContainer
import java.util.NoSuchElementException

object SceneUtils {

    /**
     * Position that smoothCamera moves the view origin towards; smoothCamera clears it once the
     * origin equals it, or while ZoomState.scale is not 1.
     */
    @JvmField
    var cameraTarget: GPoint? = null
    /**
     * Wall-clock milliseconds of the last camera change made by updateCameraFollow, smoothCamera
     * or updateCameraPan.
     */
    @JvmField
    var lastMoveTime: Long = 0
    /**
     * Horizontal and vertical dead-zone ratios for updateCameraFollow, which never lowers them
     * except down to its 0.3 cap; other code has to replace this value to shrink the zone again.
     */
    var cameraOffset = GPoint(0.0, 0.0)
    /**
     * When true, updateCameraFollow returns at once and leaves the camera where it is.
     */
    @JvmField
    var followSuspended = false
    @JvmField
    var isReady = false

    /**
     * Resolves the two end points of a joint.
     *
     * For a double thread, these are the positions of the anchors of its two joints that
     * attach to another entity. Otherwise they are the position of the joint's second anchor
     * and the position of its first anchor, or the pivot when there is no first anchor.
     */
    @JvmStatic
    fun getSegmentEnds(joint: Joint): Pair<GPoint, GPoint> {
        // The thread case applies when either anchor's solid has the "threadDoubleLib" fixture
        // kind; the second anchor's solid is checked first.
        val threadEntity = findThreadEntity(joint)
        if (threadEntity != null) {
            val myJoint = threadEntity.getJoints()[0]
            // For each of the two joints the second anchor is tried before the first, so when both
            // sit on other entities the second one's position is used; a joint whose present
            // anchors all belong to the thread entity throws NoSuchElementException.
            val attachedToOther = listOfNotNull(myJoint.getSecondAnchor(), myJoint.getFirstAnchor())
                .find { it.getSolid().getSelf() != threadEntity.getSelf() }
                ?: throw NoSuchElementException("Collection contains no element matching the predicate.")

            // The thread entity needs at least two joints; with fewer, this index lookup throws.
            val myJoint2 = threadEntity.getJoints()[1]
            val attachedToOther2 = listOfNotNull(myJoint2.getSecondAnchor(), myJoint2.getFirstAnchor())
                .find { it.getSolid().getSelf() != threadEntity.getSelf() }
                ?: throw NoSuchElementException("Collection contains no element matching the predicate.")

            val topPoint = attachedToOther.getPosition()
            val bottomPoint = attachedToOther2.getPosition()
            return Pair<GPoint, GPoint>(topPoint, bottomPoint)
        }

        val bottomPoint = joint.getSecondAnchor().getPosition()
        val topPoint = joint.getFirstAnchor()?.getPosition() ?: joint.getPivot()
        return Pair<GPoint, GPoint>(bottomPoint, topPoint)
    }
    /**
     * While the simulation is running and GameSettings.isFreezeDisabled() holds, draws a marker at
     * a fixed screen point, a pulsing dashed ring around it and a row of 11 dots along the gravity
     * direction; a second, blue row follows the sideways gravity reading when a shake sensor
     * listener is present and gravity is enabled. It also writes p.spawnAngle as a side effect.
     */
    @JvmStatic
    fun drawTrajectory(canvas: Canvas, p: LevelState) {
        val global = p.host
        val simulator = global.simulator
        if (!simulator.stopped && GameSettings.isFreezeDisabled()) {
            val gravity = simulator.scheduler.physics.gravity
            val gravityX = gravity.x
            val gravityY = gravity.y

            var throwDirectionGVector = Vector2D(gravityX, gravityY)
            // Keep the largest gravity magnitude seen so far
            val calculatedThrowAngle = throwDirectionGVector.value
            val finalThrowAngle = if (p.spawnAngle < calculatedThrowAngle) {
                calculatedThrowAngle
            } else {
                p.spawnAngle
            }
            p.spawnAngle = finalThrowAngle

            // Scale that brings the vector to length 1.5; it is applied only when the stored
            // magnitude is non-zero. Example: sideGravity 3 gives gravity of about (3, -9.33) with
            // magnitude 9.8, a scale of about 0.153 and a vector of about (0.46, 1.43), with y
            // negated.
            val timeScale = 1.5 / finalThrowAngle
            if (finalThrowAngle != 0.0) {
                throwDirectionGVector = Vector2D(gravityX * timeScale, -gravityY * timeScale)
            }

            val zoom = p.zoom
            // The indicator sits at x = 0.5 × zoom and y = 0.35 × baseHeight; with zoom 900 that
            // is x 450.
            val startX = 0.5f * zoom
            val startY = p.baseHeight * 0.35f

            // The shared paint is reset before every use, because each step here, and each dot,
            // reconfigures the same Paint object.
            val paint = Globals.sharedPaint
            paint.reset()
            paint.setTextAlign(Paint.Align.LEFT)
            paint.setColor(Globals.highlightColor)
            canvas.drawCircle(startX, startY, 0.003f * zoom, paint)

            // Length of the dot row in pixels: zoom / 30, for example 30 when zoom is 900.
            val trajectoryScale = p.zoom / 30.0

            throwDirectionGVector =
                if (throwDirectionGVector.value > 0.0) throwDirectionGVector.limitLength(1.0)
                else throwDirectionGVector

            val lastStartMs = p.getSimulation().state.lastStartMs
            val currentTimeMs = System.currentTimeMillis()

            var pulseScale = 1.0f
            // Pulse during the first second after the run started: pulseScale = 1.5 − |elapsed −
            // 600| / 800. That gives 0.75 at 0 ms, a peak of 1.5 at 600 ms and 1.0 at 1000 ms;
            // afterwards it stays 1.
            if (currentTimeMs - lastStartMs < 1000L) {
                pulseScale *= 1.5f - Math.abs((currentTimeMs - lastStartMs) - 600.0f) / 800.0f
            }

            val scaledTrajectoryScale = trajectoryScale.toFloat()

            // Ring radius, stroke width and dash lengths all scale with the pulse. At rest with
            // zoom 900 that is radius 30, stroke width 3 and 15-pixel dashes with equal gaps.
            val outlineRadius = pulseScale * scaledTrajectoryScale
            paint.reset()
            paint.setTextAlign(Paint.Align.LEFT)
            paint.setColor(Globals.strokeColor)
            paint.setStyle(Paint.Style.STROKE)
            paint.setStrokeWidth(3.0f * pulseScale)
            val strokeGap = 15
            val strokePattern = floatArrayOf(strokeGap * pulseScale, strokeGap * pulseScale)
            paint.setPathEffect(
                DashPathEffect(
                    strokePattern,
                    0.0f
                )
            )
            canvas.drawCircle(startX, startY, outlineRadius, paint)

            val shakeSensorReader = Game.activity.shakeSensorReader
            // The second row appears only when the activity has a shake sensor reader with a
            // listener and the gravityEnabled parameter is exactly 1.0.
            if (shakeSensorReader != null && shakeSensorReader.listener != null && PhysParam.gravityEnabled.value == 1.0) {
                var dotIndex = 0
                val dotCount = 11

                // gravityY here is the sideways gravity reading (see the extension below), so
                // dividing it by 9.8 gives a sine; sideGravity 4.9 gives an angle of about 0.52
                // rad. This reads gravity from Game.currentLevelState(), not from p.
                val gravityAngle = kotlin.math.asin(
                    Game.currentLevelState()
                        .getSimulation().scheduler.physics.gravityY / 9.8
                )
                val dotStart = GPoint(startX.toDouble(), startY.toDouble())
                // Only the length (1) and the angle of this polar vector are used, to build each
                // dot's polar offset below.
                val dotDirection =
                    GVector.fromPolar(1.0, (1.5707963267948966 - gravityAngle))
                while (dotIndex < dotCount) {
                    val dotPosition = dotStart.plus(
                        PolarVector(
                            dotDirection.length * ((trajectoryScale * dotIndex) / 10),
                            dotDirection.angle
                        )
                    )
                    val dotX = dotPosition.x.toFloat()
                    val dotY = dotPosition.y.toFloat()

                    // Radii grow linearly by 0.016 × trajectoryScale per step, plus 0.001 × zoom.
                    // With zoom 900 the first dot has radius 0.9 and the last 5.7.
                    val dotRadius = (scaledTrajectoryScale * 0.16f * dotIndex) / 10 +
                            (0.001f * p.zoom)

                    val dotPaint = Globals.sharedPaint
                    dotPaint.reset()
                    dotPaint.setTextAlign(Paint.Align.LEFT)
                    dotPaint.setColor(Color.rgb(0, 0, 255))
                    canvas.drawCircle(dotX, dotY, dotRadius, dotPaint)

                    dotIndex++
                }
            }

            // Main row in the highlight colour, laid out like the blue one but along the
            // gravity-derived throw direction; it is drawn on every call that passes the first
            // check.
            var dotIndex = 0
            val dotCount = 11

            while (dotIndex < dotCount) {
                val dotPosition = GPoint(startX.toDouble(), startY.toDouble()).plus(
                    VectorMath.scaleVector(
                        throwDirectionGVector,
                        (trajectoryScale * dotIndex) / 10
                    )
                )
                val dotX = dotPosition.x.toFloat()
                val dotY = dotPosition.y.toFloat()

                val dotRadius = (scaledTrajectoryScale * 0.16f * dotIndex) / 10 +
                        (0.001f * p.zoom)

                val dotPaint = Globals.sharedPaint
                dotPaint.reset()
                dotPaint.setTextAlign(Paint.Align.LEFT)
                dotPaint.setColor(Globals.highlightColor)
                canvas.drawCircle(dotX, dotY, dotRadius, dotPaint)

                dotIndex++
            }
        }
    }

    /**
     * Takes only the first HudPanel in hudItems. It is returned in edit mode or when its
     * clearLayoutOnAction flag is set, otherwise the result is null, even if a later panel would
     * qualify.
     */
    @JvmStatic
    fun findActiveItem(p: LevelState, inEditMode: Boolean): HudPanel? {
        val activeItem = p.hudItems.filterIsInstance<HudPanel>().firstOrNull()

        return if (activeItem != null && (inEditMode || activeItem.clearLayoutOnAction)) {
            activeItem
        } else {
            null
        }
    }

    /**
     * Maps the shape's right edge to device x as (maxX − view.x) × deviceWidth / view.width, adds
     * deviceOffsetX and reports whether the result is still left of deviceWidth. Example: view x
     * 100, width 200, deviceWidth 1000 and offset 0 give 750 for maxX 250 (true) and 1100 for maxX
     * 320 (false). The camera comes from Game.currentLevelState().
     */
    @JvmStatic
    fun isOutsideLibrary(w: BoardItem): Boolean {
        val snap = w.getShape().getMaxX()
        val app = Game.currentLevelState()
        val cameraSettings = app.cameraSettings
        val cameraState = cameraSettings.view
        val gamePixelsToDeviceByX =
            ((snap - cameraState.x.toFloat()) * cameraSettings.deviceWidth / cameraState.width.toFloat()).toFloat()
        val deviceByX = Game.currentLevelState().cameraSettings.deviceWidth
        return cameraSettings.deviceOffsetX + gamePixelsToDeviceByX < deviceByX
    }

    /**
     * Tests whether a tap lands on a board item. A group item is hit through any body that is not
     * switched off and that the camera's canReach accepts. A joint is hit through its line shape
     * with a tolerance, except a thread while allFullHP is true, which uses three rectangles built
     * from the joint's end points. Any other item kind throws NoWhenBranchMatchedException.
     */
    @JvmStatic
    fun hits(onWorldObj: MoveHandler, w: BoardItem, tapCoordinatesObj: TapPoint, allFullHP: Boolean): Boolean {
        if (w is EntityItem) {
            val targets = w.getEntities()
            if (targets.isEmpty()) return false

            for (n in targets) {
                if (n.isRemoved()) continue
                val cameraSettings = onWorldObj.getState().cameraSettings
                val tapCoordsGVector = cameraSettings.toWorld(tapCoordinatesObj)
                if (cameraSettings.hitsEntity(n, tapCoordsGVector, allFullHP)) {
                    // A reached body counts when its user info marks it as a library target, and
                    // always counts while the session is in edit mode, whatever its user info; &&
                    // binds tighter than ||.
                    val body = n.getUserInfo() as PhysplayUserInfo?
                    if (body != null && body.target || onWorldObj.getState().editMode) return true
                }
            }
            return false
        } else if (w is JointItem) {
            val weaponBud = w.lib
            if (weaponBud.type != JointType.thread || !allFullHP) {
                val cameraSettings = onWorldObj.getState().cameraSettings
                val cameraSettings2 = onWorldObj.getState().cameraSettings
                val maxDeviceByY = cameraSettings2.maxDeviceByY
                val extendable = maxDeviceByY * 0.02f

                // Tolerance is 2% of maxDeviceByY, cut to 40% of that when allFullHP is set:
                // maxDeviceByY 1000 gives 20, or 8.
                val drawShovelGripStickBladeAreaRes = if (allFullHP) {
                    extendable * 0.4f
                } else {
                    extendable
                }

                val tapCoordsGVector = cameraSettings.toWorld(tapCoordinatesObj)
                val linePoint = w.shape

                // A tap inside the line shape hits outright; otherwise isNear decides, using the
                // tolerance above.
                return linePoint.contains(tapCoordsGVector) ||
                        cameraSettings.isNear(
                            tapCoordsGVector,
                            linePoint,
                            drawShovelGripStickBladeAreaRes
                        )
            }

            // lineSegment runs from start to end. The two offset points sit 0.09 of its
            // perpendicular away from start (added) and from end (subtracted).
            val lineSegment = weaponBud.start.diff(weaponBud.end)
            val percent = 0.09

            val combineV1 = weaponBud.start.plus(
                VectorMath.scaleVector(
                    VectorMath.perpendicularVector(lineSegment),
                    percent
                )
            )
            val combineV3 = weaponBud.end.minus(
                VectorMath.scaleVector(
                    VectorMath.perpendicularVector(lineSegment),
                    percent
                )
            )
            val relativeLength2 = lineSegment.value * 0.15
            val relativeLength3 = lineSegment.value * 0.3

            // The first and third rectangles are 0.3 × length by 0.15 × length, turned from the
            // segment angle by the same constant; the third is turned from the reversed angle
            // instead. The middle one starts at the first one's second corner, is 0.62 × length
            // long and is turned the other way. For a segment of length 100 that gives 30 by 15
            // and 62 by 15.
            val firstStick = GRect(
                combineV1.x, combineV1.y, relativeLength3, relativeLength2,
                lineSegment.getAngle() + 0.5340707511102649
            )
            val polars = arrayOf(
                firstStick,
                GRect(
                    firstStick.getEnd().x, firstStick.getEnd().y, lineSegment.value * 0.62,
                    relativeLength2, lineSegment.getAngle() - 0.6283185307179586
                ),
                GRect(
                    combineV3.x, combineV3.y, relativeLength3, relativeLength2,
                    AngleUtils.reverse(lineSegment.getAngle()) + 0.5340707511102649
                )
            )

            // The tap is converted with Taps.toWorldPoint once per rectangle, and a hit on any
            // rectangle returns true.
            for (effectObj in polars.asList()) {
                val tapCoordinates =
                    Taps.toWorldPoint(
                        tapCoordinatesObj,
                        onWorldObj.getState().cameraSettings
                    )

                if (effectObj.contains(tapCoordinates)) return true
            }
            return false
        } else {
            throw NoWhenBranchMatchedException()
        }
    }

    @JvmStatic
    fun isOutOfBounds(p: LevelState, w: GShape): Boolean {

        val rectToRectRegist = p.cameraSettings
        val currentLevelInfo = p.levelInfo
        val targetingRules = currentLevelInfo.sceneMove
        val bxMax = w.getMinX()
        val gamePixelsToDeviceByX = rectToRectRegist.gamePixelsToDeviceByX(bxMax)
        val imageLevel3SizeYByCFromImage = w.getMaxY()
        val gamePixelsToDeviceByY = rectToRectRegist.gamePixelsToDeviceByY(imageLevel3SizeYByCFromImage)
        val bxMax2 = w.getMaxX()
        val gamePixelsToDeviceByX2 = rectToRectRegist.gamePixelsToDeviceByX(bxMax2)
        val imageLevel3SizeXByC2FromImage = w.getMinY()
        val gamePixelsToDeviceByY2 =
            rectToRectRegist.gamePixelsToDeviceByY(imageLevel3SizeXByC2FromImage)
        // Android's RectF.contains(RectF) needs a non-empty outer rect that fully encloses the
        // inner one, so a shape that only partly overlaps a guard counts as outside it.
        val ballBound = RectF(
            gamePixelsToDeviceByX, gamePixelsToDeviceByY,
            gamePixelsToDeviceByX2, gamePixelsToDeviceByY2
        )
        val ybRatioPortraitButtonBound = p.buttonLayout
        // The left edge follows the first button when the menu has extra items, and the second
        // button otherwise. Example: xRatio 0.7, last button 0.9 and zoom 1000 give x from 670 to
        // 980, while y runs from −baseHeight to 0.19 × baseHeight.
        val cRatioPortraitButtonBound = if (ybRatioPortraitButtonBound.firstVisible) {
            ybRatioPortraitButtonBound.firstButton.xRatio
        } else {
            ybRatioPortraitButtonBound.secondButton.xRatio
        }
        val firstButtonBound = cRatioPortraitButtonBound + -0.03f
        val secondButtonBound = ybRatioPortraitButtonBound.lastButton.xRatio + 0.08f

        val radius1 = p.zoom
        val imageHeight4 = p.baseHeight
        val rect1 = RectF(
            firstButtonBound * radius1, -imageHeight4, secondButtonBound *
                    radius1, imageHeight4 * 0.19f
        )

        val vRatio = p.heroView

        val vRatioPortraitImageWidth = vRatio.getRadius()
        val vRatioPortraitImageHeight = vRatio.getCenterX()
        // The second guard is a square centred on the play button's centre with a half side of 1.6
        // × its radius; radius 50 at (300, 400) gives 220..380 by 320..480.
        val cRatio = vRatioPortraitImageWidth * 1.6f
        val vRatioportraitPenguinAwardsTradingCardShadowBottomRightX = vRatioPortraitImageHeight
        val centreOfBody = vRatioportraitPenguinAwardsTradingCardShadowBottomRightX - cRatio
        val vRatioPortraitImageSizeY = vRatio.getCenterY()
        val firstCircleTopBodyPart = vRatioPortraitImageSizeY - cRatio
        val imageLevel3SizeXByC2 = vRatio.getCenterX()
        val secondCircleBottomBodyPart = imageLevel3SizeXByC2 + cRatio
        val imageLevel3SizeYByC2 = vRatio.getCenterY()
        val secondCircleBottomYBodyPart = imageLevel3SizeYByC2 + cRatio

        val ballObstacle = RectF(
            centreOfBody, firstCircleTopBodyPart, secondCircleBottomBodyPart,
            secondCircleBottomYBodyPart
        )

        val isInsideBallObstacle = ballObstacle.contains(ballBound)
        val isInsideObstacle = rect1.contains(ballBound)
        // Example with baseHeight 1000 and followY off, on the first branch: a shape whose screen
        // bottom is 50 gives true (50 < 70), while one spanning 500..600 gives false.
        return if ((targetingRules != null && targetingRules.isFollowEnabled()) || (!isInsideObstacle && !isInsideBallObstacle)) {
            (targetingRules == null || !targetingRules.followY) &&
                    (ballBound.bottom < p.baseHeight * 0.07f || ballBound.top > p.baseHeight * 0.93f)
        } else {
            true
        }
    }

    /**
     * Rotates a dragged item as the touch moves. It needs a previous tap plus either a stored
     * angle offset or a hitTest at that tap, and then measures the angle of the vectorTo from the
     * current tap to the previous one. On the first such call it stores shapeAngle − dragAngle as
     * the offset, so the first rotation is 0. Later calls rotate the shape by shapeAngle −
     * dragAngle − offset and turn the joint ends and the grab offset to match. onDrag runs at the
     * end on every path.
     */
    @JvmStatic
    fun onMove(z: MoveHandler, tapCoordinatesObj: TapPoint, previousTapObj: TapPoint?, currentDragTargetWithOffset: DragTarget) {
        if (previousTapObj != null) {
            val cameraSettings = z.getState().cameraSettings

            if (currentDragTargetWithOffset.getAngleOffset() != null || z.hitTest(
                    currentDragTargetWithOffset.getItem(),
                    previousTapObj,
                    false
                )
            ) {

                val previousTapCoordinates =
                    cameraSettings.toWorld(tapCoordinatesObj)
                val tapCoordinates = cameraSettings.toWorld(previousTapObj)

                val newDragCoords =
                    previousTapCoordinates.diff(tapCoordinates)

                if (currentDragTargetWithOffset.getAngleOffset() == null) {
                    currentDragTargetWithOffset.setAngleOffset(
                        currentDragTargetWithOffset.getItem().getShape().getAngle() - newDragCoords.getAngle()
                    )
                }

                val selectedBody = currentDragTargetWithOffset.getItem().getShape()
                // Example: shape angle 1.0 and drag angle 0.2 on the first move store an offset of
                // 0.8 and rotate by 0. If the next move has drag angle 0.5 while the shape still
                // reads 1.0, the rotation is 1.0 − 0.5 − 0.8 = −0.3.
                val dragDirection =
                    selectedBody.getAngle() - newDragCoords.getAngle() - currentDragTargetWithOffset.getAngleOffset()!!

                selectedBody.setAngle(dragDirection)
                val selectedEntity = currentDragTargetWithOffset.getItem()

                if (selectedEntity is EntityItem) {
                    val touchedBodies = selectedEntity.getEntities()
                    for (n in touchedBodies) {
                        val attachedJoints = n.getJoints()
                        for (joint in attachedJoints) {
                            // Each joint of a grouped body is cast to RigidJoint, and any other
                            // joint type throws ClassCastException. The end attached to n is
                            // picked (the first end, unless its entity is not n and a second end
                            // exists), and its angle is lowered by the same rotation.
                            val rigidJoint = joint as RigidJoint
                            var targetBody = rigidJoint.first
                            val otherBody = rigidJoint.second
                            if (otherBody != null) {
                                if (targetBody.entity !== n) targetBody = otherBody
                                targetBody.angle -= dragDirection
                            } else {
                                targetBody.angle -= dragDirection
                            }
                        }
                    }
                }
                // The grab offset is turned by −dragDirection through Vector.rotate, which sets
                // its angle to its current angle plus that amount.
                currentDragTargetWithOffset.setGrabOffset(currentDragTargetWithOffset.getGrabOffset().rotate(-dragDirection))
            }
        } else if (currentDragTargetWithOffset.getAngleOffset() != null) {
            currentDragTargetWithOffset.setAngleOffset(null)
            val r = currentDragTargetWithOffset.getItem().getShape().getCenter()
            val cameraSettings = z.getState().cameraSettings
            val dist = VectorOps.difference(
                r.diff(
                    Taps.toWorldPoint(tapCoordinatesObj, cameraSettings)
                ), currentDragTargetWithOffset.getGrabOffset()
            ).value
            val minDragCoords = z.getState().cameraSettings.view.width * 0.02
            if (dist > minDragCoords) {
                val selectedBody2 = currentDragTargetWithOffset.getItem().getShape()
                currentDragTargetWithOffset.setGrabOffset(
                    selectedBody2.getCenter().diff(Taps.toWorldPoint(tapCoordinatesObj, z.getState().cameraSettings))
                )
            }
        }
        z.onDrag(tapCoordinatesObj, currentDragTargetWithOffset)
    }

    @JvmStatic
    fun recordPendingAction(p: LevelState, q: JointItem) {
        val existing = p.pendingRemoval
        val sameAsCurrentPendingRemove = existing != null && existing.joint == q &&
                Globals.isElapsedWithin(1000, existing.time)

        if (!sameAsCurrentPendingRemove && q.startAnchor != null && q.endAnchor != null) {
            p.pendingRemoval = PendingRemoval(q, System.currentTimeMillis())
        }
    }

    @JvmStatic
    fun updateCameraFollow(p: LevelState) {
        if (p.getSimulation().stopped) return
        if (followSuspended) return

        val levelInfo = p.levelInfo
        val viewBoundHandler = levelInfo.sceneMove ?: return
        if (!viewBoundHandler.isFollowEnabled()) return
        val snapshotRect = p.cameraSettings.view
        val playerObj = p.getSimulation().scheduler.getLevelObjects().firstOrNull {
            (it.getUserInfo() as PhysplayUserInfo?)?.player == true
        }

        val playerShape = playerObj?.getShape()

        val playerPosition = playerShape?.getCenter() ?: return
        val offset = cameraOffset
        var horizontalOffset = offset.x
        // For each axis the ratio is min(distance to the near edge, distance to the far edge) /
        // view size, with negative distances (player outside the view) counted as 0. cameraOffset
        // keeps the larger of the old and new ratios, capped at 0.3. Example: view x 0, width 100
        // and player x 20 give a ratio of 0.2.
        val leftGap = playerPosition.x - snapshotRect.x + 0.0
        val leftDistance =
            kotlin.math.max(
                leftGap,
                0.0
            )
        val rightGap =
            (snapshotRect.x + snapshotRect.width) - playerPosition.x + 0.0
        val edgeRatioX =
            kotlin.math.min(
                leftDistance,
                kotlin.math.max(rightGap, 0.0)
            ) / snapshotRect.width
        if (horizontalOffset < edgeRatioX) {
            horizontalOffset = edgeRatioX
        }
        val followEdgePaddingRatio = 0.3
        if (horizontalOffset > followEdgePaddingRatio) {
            horizontalOffset = followEdgePaddingRatio
        }

        var verticalOffset = offset.y
        val lowGap = playerPosition.y - snapshotRect.y + 0.0
        val lowDistance =
            kotlin.math.max(
                lowGap,
                0.0
            )
        val highGap = (snapshotRect.y + p.cameraSettings.getViewHeight()) -
                playerPosition.y + 0.0
        val edgeRatioY =
            kotlin.math.min(
                lowDistance,
                kotlin.math.max(highGap, 0.0)
            ) / p.cameraSettings.getViewHeight()
        if (verticalOffset < edgeRatioY) {
            verticalOffset = edgeRatioY
        }
        if (verticalOffset > followEdgePaddingRatio) {
            verticalOffset = followEdgePaddingRatio
        }

        // calc dx
        cameraOffset = GPoint(horizontalOffset, verticalOffset)

        // The dead zone spans offset to 1 − offset of the view, and the camera moves only by how
        // far the player is past it. Continuing the example, the zone is 20..80: a player at 10
        // keeps the ratio at 0.2 and gives dx = −10, while a player at 85 gives 5. A ratio of 0
        // leaves that axis still.
        val dx = if (viewBoundHandler.followX && horizontalOffset > 0.0) {
            val viewX = snapshotRect.x
            val zoneEndX = viewX + (1 -
                    horizontalOffset) * snapshotRect.width
            val zoneStartX = viewX +
                    horizontalOffset * snapshotRect.width
            val playerX = playerPosition.x
            when {
                playerX > zoneEndX -> playerX -
                        zoneEndX

                playerX < zoneStartX ->
                    playerX -
                            zoneStartX

                else -> 0.0
            }
        } else 0.0

        // calc dy
        val dy = if (viewBoundHandler.followY && verticalOffset > 0.0) {
            val viewY = snapshotRect.y
            val zoneEndY = viewY + (1 -
                    verticalOffset) * p.cameraSettings.getViewHeight()
            // cameraOffset.y equals verticalOffset here only because cameraOffset was replaced
            // just above; moving that assignment below this point would read the previous value.
            val zoneStartY = viewY + cameraOffset.y *
                    p.cameraSettings.getViewHeight()
            val playerY = playerPosition.y
            when {
                playerY > zoneEndY -> playerY -
                        zoneEndY

                playerY < zoneStartY ->
                    playerY -
                            zoneStartY

                else -> 0.0
            }
        } else 0.0

        // When neither axis needs to move, nothing is written and lastMoveTime stays put.
        if (dx == 0.0 && dy == 0.0) return

        val t = p.cameraSettings
        val n = t.view

        // Both axes shift together in one new camera; an axis with follow disabled adds 0.
        val newX = n.x + dx
        val newY = n.y + dy
        p.cameraSettings =
            withOffset(
                t,
                newX,
                newY
            )

        lastMoveTime = System.currentTimeMillis()
    }

    @JvmStatic
    fun smoothCamera(p: LevelState) {
        val t = cameraTarget ?: return
        val snapshotRect = p.cameraSettings.view
        if ((t.x != snapshotRect.x || t.y != snapshotRect.y) && ZoomState.scale == 1.0f) {
            // Step towards the target by at most a fraction of the view width
            val maxStep = snapshotRect.width * 0.014
            var stepX = t.x - snapshotRect.x
            var stepY = t.y - snapshotRect.y

            if (stepX > maxStep) {
                stepX = maxStep
            }
            val minStepX = -maxStep
            if (stepX < minStepX) {
                stepX = minStepX
            }

            if (stepY > maxStep) {
                stepY = maxStep
            }
            val minStepY = -maxStep
            if (stepY < minStepY) {
                stepY = minStepY
            }

            // This t shadows the target above; from here on t is the camera settings.
            val t = p.cameraSettings
            val n = t.view
            p.cameraSettings =
                withOffset(t, n.x + stepX, n.y + stepY)
            lastMoveTime = System.currentTimeMillis()
        } else {
            cameraTarget = null
        }
    }

    @JvmStatic
    fun updateCameraPan(p: LevelState) {
        val sceneMove = p.levelInfo.sceneMove ?: return
        if (!sceneMove.isFollowEnabled()) return
        if (!Globals.isWithinDuration(p.lastStartMs, 4700L)) return
        val b = p.host.lastInput
        if (b.time < p.lastStartMs + 10 && p.attemptsNum == 0) {
            for (n in p.getSimulation().scheduler.getLevelObjects()) {
                val info = n.getUserInfo() as PhysplayUserInfo?
                if (info != null && info.target) return
            }

            val camera = p.cameraSettings
            val activeBody = p.getActiveBody()
            // dx is how far the active body's rectangle sticks out of the home view: positive past
            // the right edge, negative past the left, and 0 inside. Example: home x 0 and width
            // 100 with the body spanning −20..30 give −20. The body's shape must be a GRect, or
            // the cast throws.
            val dx = if (activeBody != null) {
                val n: GRect = activeBody.getShape() as GRect
                val g = camera.homeView
                val rightOvershoot = n.getMaxX() - (g.x + g.width)
                val overRight =
                    if (rightOvershoot < 0.0) 0.0 else rightOvershoot
                val leftOvershoot = n.getMinX() - camera.homeView.x
                val overLeft = if (leftOvershoot > 0.0) 0.0 else leftOvershoot
                overRight + overLeft
            } else 0.0

            val body = p.getActiveBody()
            // Same measure for y, using the camera's visible height as the home view's height.
            val dy = if (body != null) {
                val n = body.getShape() as GRect
                val g2 = camera.homeView
                val topOvershoot =
                    n.getMaxY() - (g2.y + camera.getViewHeight())
                val overTop =
                    if (topOvershoot < 0.0) 0.0 else topOvershoot
                val minYOffset = n.getMinY() - camera.homeView.y
                val overBottom = if (minYOffset > 0.0) 0.0 else minYOffset
                overTop +
                        overBottom
            } else 0.0

            val startMs = p.lastStartMs
            // The pan starts 500 ms after the run start. With panMs 4200 the factor rises linearly
            // from 0 to 1 over 2100 ms and falls back to 0 by 4200 ms; s = 1050 and s = 3150 both
            // give 0.5.
            val sincePanStart =
                System.currentTimeMillis() - startMs - 500
            val s =
                if (sincePanStart < 0L) 0.0 else sincePanStart.toDouble()
            val panMs = 4200L.toDouble()
            val halfPanMs = panMs / 2.0
            // Ease in over the first half, ease out over the second
            val factor = if (s < halfPanMs) {
                val d5 = s * 2.0 / panMs
                val d6 = if (d5 > 1.0) 1.0 else d5
                if (d6 < 0.0) 0.0 else d6
            } else {
                val d7 = 1 - (s - halfPanMs) / panMs * 2.0
                val d8 = if (d7 > 1.0) 1.0 else d7
                if (d8 < 0.0) 0.0 else d8
            }

            // A zero factor, during the start delay and once the pan is over, leaves the camera
            // alone.
            if (factor == 0.0) return

            // A NaN offset is logged and raises IllegalArgumentException naming its axis; infinite
            // values are only logged.
            if (java.lang.Double.isInfinite(dx) || java.lang.Double.isNaN(dx) || java.lang.Double.isInfinite(
                    dy
                ) || java.lang.Double.isNaN(dy)
            ) {
                Logs.logger.v("GVector init, $dx, $dy", Exception())
                if (java.lang.Double.isNaN(dx)) {
                    throw IllegalArgumentException("GVector init x is nan")
                } else if (java.lang.Double.isNaN(dy)) {
                    throw IllegalArgumentException("GVector init y is nan")
                }
            }

            val cameraTarget = Vector2D(dx * factor, dy * factor)
            // The view is placed at homeView plus the scaled offset on followed axes, and keeps
            // its current position on the others.
            p.cameraSettings =
                withOffset(
                    camera,
                    if (sceneMove.followX) camera.homeView.x + cameraTarget.x else camera
                        .view.x,
                    if (sceneMove.followY) camera.homeView.y + cameraTarget.y else camera
                        .view.y
                )
            lastMoveTime = System.currentTimeMillis()
        }
    }

    @JvmStatic
    fun findThreadEntity(joint: Joint): Entity? {
        val solid1 = joint.getSecondAnchor().getSolid()
        val solid2 = joint.getFirstAnchor()?.getSolid()
        val threadKinds: Iterable<String?> = listOf(
            "threadDoubleLib"
        )

        return when {
            threadKinds.contains(solid1.getFixture()?.kind) -> solid1
            solid2 != null && threadKinds.contains(solid2.getFixture()?.kind) -> solid2
            else -> null
        }
    }

    /**
     * A joint counts as placed once either of its ends is attached to something; JointRenderer
     * draws the nail cap of a free joint differently.
     */
    @JvmStatic
    fun isPlaced(q: JointItem): Boolean = q.startPoint != null || q.endPoint != null

    /**
     * Builds a new camera through copy with only worldView replaced; the settings passed in are
     * not modified.
     */
    private fun withWorldView(t: CameraSettings, view: ViewRect) = t.copy(worldView = view)

    /**
     * Every camera move in this object goes through here. The new view keeps the current view's
     * width, and d and d1 are the new x and y that the callers pass.
     */
    @JvmStatic
    fun withOffset(t: CameraSettings, d: Double, d1: Double): CameraSettings {
        val width = t.view.width
        return withWorldView(
            t,
            ViewRect(width, d, d1)
        )
    }
}

// The names this file uses for members and helpers that stand elsewhere under other names.
private object Game {
    /**
     * Reads LevelProgress.activeGame afresh on each access.
     */
    val activity get() = LevelProgress.activeGame
    /**
     * Throws NullPointerException through !! when no level state is current.
     */
    fun currentLevelState() = LevelProgress.currentLevelState()!!
}

private object Taps {
    /**
     * Tap conversion used by hits and onMove, going through GameUtils.vposToPoint with the given
     * camera.
     */
    fun toWorldPoint(point: TapPoint, transform: CameraSettings) = GameUtils.vposToPoint(point, transform)
}

private object GVector {
    fun fromPolar(value: Double, angle: Double) = Vectors.polar(value, angle)
}

private object AngleUtils {
    /**
     * Used by hits for the third rectangle of a thread's hit shape.
     */
    fun reverse(angle: Double) = CoreUtils.shiftAngle(angle)
}

private object VectorOps {
    /**
     * a minus b, computed as a plus the negation of b; onMove uses its length as the drift of the
     * grab point.
     */
    fun difference(a: Vector, b: Vector) = VectorMath.addVectors(a, VectorMath.negateVector(b))
}

/**
 * Level objects keep their PhysplayUserInfo in the body's user data; the casts in this file expect
 * that type or null.
 */
private fun Entity.getUserInfo() = getUserData()
// A body whose user info is switched off counts as gone for the hit test.
private fun Entity.isRemoved() = (getUserData() as PhysplayUserInfo?)?.enabled == false
private val MainGameActivityHelper.simulator get() = gameLoop
private val MainGameActivityHelper.lastInput get() = timerState
private val TimerState.time get() = lastTouchTime
private val Simulator.stopped get() = idle
private val SimulatorScheduler.physics get() = container
/**
 * The cast is unchecked, so the list is taken to hold only physics Solids.
 */
private fun SimulatorScheduler.getLevelObjects() = getItems() as List<Entity>
// The sensor sets the sideways part of gravity; the rest of 9.8 points down.
private val ObjectContainer.gravity get() = Vector2D(sideGravity, -kotlin.math.sqrt(96.04 - sideGravity * sideGravity))
/**
 * The raw sideways component, which drawTrajectory divides by 9.8. The gravity vector above takes
 * its y from 96.04 (9.8 squared) minus the square of this value, so when |sideGravity| ≤ 9.8 that
 * vector's length is 9.8.
 */
private val ObjectContainer.gravityY get() = sideGravity
private val PolarVector.length get() = value
private fun VectorMath.perpendicularVector(v: Vector) = perpendicular(v)
/**
 * view is the live camera window; homeView is the window that updateCameraPan measures its pan
 * from.
 */
private val CameraSettings.view get() = worldView
private val CameraSettings.homeView get() = origWorldView
private val CameraSettings.deviceWidth get() = viewWidth
private val CameraSettings.deviceOffsetX get() = x0
private val CameraSettings.maxDeviceByY get() = effViewWidth
private fun CameraSettings.getViewHeight() = visibleHeight
private fun CameraSettings.toWorld(point: TapPoint) = screenToWorld(point)
private fun CameraSettings.hitsEntity(body: Entity, point: GPoint, safe: Boolean) = canReach(body, point, safe)
private fun CameraSettings.isNear(point: GPoint, shape: GShape, w: Float) = isLineClear(point, shape, w)
private fun CameraSettings.gamePixelsToDeviceByX(x: Double) = toScreenX(x)
private fun CameraSettings.gamePixelsToDeviceByY(y: Double) = toScreenY(y)
private val ViewRect.x get() = x0
private val ViewRect.y get() = y0
private fun MoveHandler.getState() = session
private fun MoveHandler.hitTest(shape: BoardItem, point: TapPoint, ignore: Boolean) = isValidTarget(shape, point, ignore)
/**
 * The edit mode that hits reads comes from the host's debugUnlocked flag.
 */
private val LevelState.editMode get() = host.debugUnlocked
private val LevelState.buttonLayout get() = menuScreen
private val LevelState.heroView get() = playButton
private fun LevelState.getActiveBody() = activeBody
private val MenuScreen.firstVisible get() = hasExtraItems
private val MenuScreen.firstButton get() = soundToggle
private val MenuScreen.secondButton get() = pauseToggle
private val MenuScreen.lastButton get() = levelButton
private val SizedNode.xRatio get() = scale
private val LevelInfo.sceneMove get() = sceneMoveParams
private fun SceneMoveParams.isFollowEnabled() = isMovable
private val SceneMoveParams.followX get() = isXMovable
private val SceneMoveParams.followY get() = isYMovable
/**
 * Marks library targets; hits accepts such bodies, and updateCameraPan stops when it finds one.
 */
private val PhysplayUserInfo.target get() = inLib
private val PhysplayUserInfo.player get() = controlObj
private val JointItem.lib get() = jointObj
private val JointItem.startAnchor get() = startPoint
private val JointItem.endAnchor get() = endPoint
private val JointLibObj.start get() = startPoint
private val JointLibObj.end get() = endPoint
private fun GPoint.diff(other: GPoint) = vectorTo(other)
private fun GRect.getEnd() = secondCorner()
private fun GShape.setAngle(turn: Double) = rotate(turn)
private fun Vector.rotate(angle: Double) = withAngle(getAngle() + angle)
private fun EntityItem.getEntities() = getShapes()
private val physics.Body.entity get() = solid
/**
 * DragTarget stores the rotate gesture's angle offset in its score and the grab offset in its
 * pose; a null score means no rotation has begun.
 */
private fun DragTarget.getAngleOffset() = getScore()
private fun DragTarget.setAngleOffset(value: Double?) = setScore(value)
private fun DragTarget.getItem() = getNode()
private fun DragTarget.getGrabOffset() = getPose()
private fun DragTarget.setGrabOffset(value: Vector) = setPose(value)
/**
 * recordPendingAction compares this entry against the JointItem with ==.
 */
private val PendingRemoval.joint get() = obj
private val physics.FixtureData.kind get() = name
/**
 * Lets updateCameraPan log invalid offsets with an attached stack trace through logError.
 */
private fun app.core.MultiAdapter.v(message: String, t: Throwable) = logError(message, t)
// The start of the current run, kept by the session.
private val SimulationState.lastStartMs get() = simulator.host.gameStore.lastStartMs
