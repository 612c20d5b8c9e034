// Gives access to the stdlib internal mapCapacity used below.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.runtime

import com.solderio.R
import app.game.PuzzleAction as SceneState
import app.game.Payload as SceneObject
import app.game.NonEmptyItems as ModelGroup
import app.game.SceneItem as Placement

import android.content.res.Resources
import android.graphics.Bitmap

import app.game.SoundManager
import app.game.SoundPlayTask

import com.solderio.JointLibObj

import physics.Solid as ModelNode

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Bundles an integer tag with two untyped slots whose contents depend on the constructor: tag 19
 * holds Resources and a texture-supplier map, and tag 14 holds a LevelSession and its loaded
 * level. Instance methods cast the slots to match: resolveIcon expects the tag 19 layout and
 * scheduleAnimation expects the tag 14 layout.
 */
class TaskHolder {
    /**
     * Fixed at construction: 19 and 14 come from the dedicated constructors, and any other value
     * comes from the caller.
     */
    val tag: Int
    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null

    constructor(kind: Int, first: Any?, second: Any?) {
        tag = kind
        primary = first
        secondary = second
    }

    /**
     * Takes the slots in the opposite order to the first constructor; the Boolean is never read
     * and only makes this signature distinct.
     */
    constructor(kind: Int, second: Any?, first: Any?, swapped: Boolean) {
        tag = kind
        secondary = second
        primary = first
    }

    constructor(resources: Resources) {
        tag = 19
        // Nine slots, one for each named texture below, all of which are filled before
        // requireNoNulls runs.
        val entries = arrayOfNulls<Pair<String, Any>>(9)
        // resolveIcon later reads primary as Resources to decode the default texture when no other
        // source gives one.
        primary = resources
        val whiteSource = PlainTexture(16)
        entries[0] = Pair("white", whiteSource)
        val marble2Source = com.solderio.global.ImageSupplier(this, 0)
        entries[1] = Pair("marble2", marble2Source)
        val wall2Source = com.solderio.global.ImageSupplier(this, 1)
        entries[2] = Pair("wall2", wall2Source)
        val wood2Source = com.solderio.global.ImageSupplier(this, 2)
        entries[3] = Pair("wood2", wood2Source)
        val brickSource = com.solderio.global.ImageSupplier(this, 3)
        entries[4] = Pair("brick", brickSource)
        val brick2Source = com.solderio.global.ImageSupplier(this, 4)
        entries[5] = Pair("brick2", brick2Source)
        val plasterSource = com.solderio.global.ImageSupplier(this, 5)
        entries[6] = Pair("plaster", plasterSource)
        val marbleSource = com.solderio.global.ImageSupplier(this, 6)
        entries[7] = Pair("marble", marbleSource)
        val wallWoodSource = com.solderio.global.ImageSupplier(this, 7)
        entries[8] = Pair("wall_wood", wallWoodSource)
        // mapCapacity(9) sizes the table so the nine entries fit without a rehash, and
        // LinkedHashMap keeps them in insertion order.
        val map = LinkedHashMap<Any, Any>(mapCapacity(9))
        map.putAll(entries.requireNoNulls())
        secondary = map
    }

    constructor(view: com.solderio.global.LevelSession, name: String) {
        tag = 14
        primary = view
        // The named asset is read through the session's host and parsed at once; scheduleAnimation
        // later reads its entities by index.
        secondary = com.solderio.LevelLoader.loadLevelWithDefaults(view.host.readAsset(name))
    }

    companion object {
        @JvmStatic
        fun resolveSceneInfo(sceneObject: SceneObject): geom.Shape {
            val group = sceneObject as? ModelGroup
            if (group != null) {
                val models = group.models
                if (models != null) {
                    val firstModel = models.firstOrNull() as ModelNode?
                    if (firstModel != null) {
                        val pose = firstModel.pose()
                        if (pose != null) {
                            return pose
                        }
                    }
                }
            }
            val obj = sceneObject as JointLibObj
            return obj.pose()
        }

        @JvmStatic
        fun loadThenRun(index: Int, holder: TaskHolder, state: SceneState, view: com.solderio.global.LevelSession, list: ArrayList<Any>) {
            val next = app.game.SequentialRunner(index, holder, state, view, list)
            val entry = list.getOrNull(index) as Pair<*, *>?
            if (entry != null) {
                val movedModel = entry.first as ModelNode
                val group = entry.second as ModelGroup
                val angle = (group.models.firstOrNull() as ModelNode).pose().angle()
                val mover = app.board.MoveHandler(holder.primary as com.solderio.global.LevelSession, false, 1)
                val position = movedModel.pose().position()
                val viewport = view.cameraSettings
                // Flags 32 (0x20) leave bit 0x10 clear, so scheduleUpdate picks the 0.05 step.
                // MultiStepTask receives next so that the sequence can continue after this move.
                scheduleUpdate(holder, view, mover, com.solderio.global.GameUtils.toVPos(position, viewport), angle,
                        (group.models.firstOrNull() as ModelNode).pose().position(),
                        app.game.MultiStepTask(holder, movedModel, group, next, 0), 32)
                return
            }
            next.invoke()
        }

        @JvmStatic
        fun animateIfNeeded(view: com.solderio.global.LevelSession, progress: kotlin.jvm.internal.Ref.FloatRef, mover: app.board.MoveHandler,
                            target: geom.Point2, token: Any?, onDone: () -> Any?, angle: Double,
                            start: com.solderio.global.VPos, step: Float, holder: TaskHolder) {
            // The shape being turned is the selected one.
            val camera = view.selectedTarget
            // With no selected target, nothing is posted and onDone is never called.
            if (camera != null) {
                val pose = camera.shape!!
                val abs = Math.abs(pose.angle() - angle)
                // Turning while the camera faces neither the target angle, its opposite, nor the target minus a full turn.
                var turning = false
                // Tolerance is 0.055 rad. For example, with a pose angle of 3.20 and a target of
                // 0.05, the raw difference is 3.15, but 3.15 minus π is about 0.008, so the shape
                // counts as aligned.
                if (abs > 0.05500000000000001 && Math.abs(pose.angle() - angle - 3.141592653589793) > 0.05500000000000001
                        && Math.abs(pose.angle() - angle + 6.283185307179586) > 0.05500000000000001) {
                    turning = true
                }
                val unfinished: Boolean = progress.element < 1.0F
                // Finishing releases the mover at the target, using the token found when the move
                // began, and only then calls onDone.
                if (!unfinished && !turning) {
                    val viewport = view.cameraSettings
                    mover.onRelease(com.solderio.global.GameUtils.toVPos(target, viewport), token)
                    onDone.invoke()
                    return
                }
                // Otherwise, another tick is posted 30 ms later, carrying the same FloatRef so
                // that progress accumulates across ticks.
                view.postDelayed(30L, app.game.PhysicsUpdateTask(unfinished, turning, camera, view, target, mover, start, progress, token,
                        step, angle, holder, onDone))
            }
        }

        @JvmStatic
        fun scheduleUpdate(holder: TaskHolder, view: com.solderio.global.LevelSession, mover: app.board.MoveHandler,
                           start: com.solderio.global.VPos, angle: Double, target: geom.Point2,
                           onDone: () -> Any?, flags: Int) {
            // Bit 0x10 picks the smaller step. For example, flags 48 (0x30) give 0.04, and flags
            // 32 give 0.05.
            val step: Float = if ((flags and 0x10) != 0) 0.04F else 0.05F
            // The target under the starting position is looked up once, before anything moves, and
            // the same token is passed on to onRelease.
            val token = mover.findTarget(start)
            // Starts at 0 and is shared by reference with the posted tasks, which update it
            // between ticks.
            val progress = kotlin.jvm.internal.Ref.FloatRef()
            view.postDelayed(30L, app.game.PhysicsStepTask(view, progress, mover, target, token, onDone, angle, start, step, holder))
        }

        @JvmStatic
        fun dispatchPoint(holder: TaskHolder, index: Int, x: Float, y: Float) {
            // A one-shot sound: its stream ends by itself, so its stream id is not kept.
            val callback: (Any?) -> Unit = { }
            val dispatcher = holder.secondary as SoundManager
            // Only valid on holders whose secondary is a SoundManager. The sound is handed to that
            // manager's executor, so this call returns without waiting for playback.
            dispatcher.executor.execute(SoundPlayTask(holder, dispatcher, holder, index, x, y, 1, 0, dispatcher, callback))
        }

        /** The sound pool's names for dispatchPoint (tag 16 holders): the sound plays once. */
        @JvmStatic
        fun play(holder: TaskHolder, index: Int, x: Float, y: Float) = dispatchPoint(holder, index, x, y)

        @JvmStatic
        fun postAsync(holder: TaskHolder, index: Int, x: Float, y: Float) = dispatchPoint(holder, index, x, y)
    }

    // The spec reads name[:scale[:fallback]]; a scale such as ".5" is read in tenths.
    fun resolveIcon(spec: String): com.solderio.global.WallBitmap {
        // Examples: "oak:.5:wood2" gives the name "oak", the scale text ".5" and the fallback
        // "wood2". A bare "brick" has no scale and no fallback, and getOrNull yields null for
        // both.
        val parts = spec.split(":")
        val name = parts.first()
        val fallbackName = parts.getOrNull(2)
        val sources = secondary as LinkedHashMap<Any?, Any?>
        // A named supplier in the table takes priority over the image files. If the supplier
        // returns null, the lookup moves on to the image.
        val source = sources.get(name) as (() -> Any?)?
        if (source != null) {
            val cached = source.invoke() as com.solderio.global.WallBitmap?
            if (cached != null) {
                return cached
            }
        }
        var texture: com.solderio.global.WallBitmap? = null
        // The image is read through the global active game, so the name does not need to be in the
        // table.
        val bitmap: Bitmap? = com.solderio.global.LevelProgress.activeGame.readImage(name)
        if (bitmap != null) {
            val scaleText = parts.getOrNull(1)
            val floatValue: Float
            if (scaleText != null) {
                val parsed: Float?
                parsed = if (scaleText.length == 2 && scaleText[0] == '.' && Character.isDigit(scaleText[1])) {
                    (scaleText[1].code - 48) / 10.0F
                } else {
                    scaleText.toFloatOrNull()
                }
                // Scale text that cannot be parsed, such as "x", falls back to 0.2, the same scale
                // used when no scale text is given.
                floatValue = parsed ?: 0.2F
            } else {
                floatValue = 0.2F
            }
            return com.solderio.global.WallBitmap(bitmap, floatValue)
        }
        // When the spec has no fallback part, the key is null, which matches no entry, so the
        // default texture is used.
        val fallback = sources.get(fallbackName) as (() -> Any?)?
        if (fallback != null) {
            texture = fallback.invoke() as com.solderio.global.WallBitmap?
        }
        if (texture == null) {
            // This is the last resort, used when the image is missing and no fallback supplier
            // gives a texture; it has a fixed scale of 0.9.
            val defaultBitmap = com.solderio.global.GameUtils.decodeBitmapResource(primary as Resources?, R.drawable.default_texture)
            return com.solderio.global.WallBitmap(defaultBitmap, 0.9F)
        }
        return texture
    }

    fun scheduleAnimation(index: Int, onDone: () -> Any?) {
        // Needs the tag 14 layout: a LevelSession in primary and a LoadedLevel in secondary.
        val view = primary as com.solderio.global.LevelSession
        // first() throws if the session has no world objects.
        val placement = (view.worldObjects.items as List<Any>).first() as Placement
        // The start point is the first item's library object, mapped to the screen through that
        // item's own transform rather than the camera.
        val start = placement.frame.locate(resolveSceneInfo(placement.target).position())
        val pose = resolveSceneInfo((secondary as com.solderio.LoadedLevel).entities.items.get(index) as SceneObject)
        val angle = pose.angle()
        val target = pose.position()
        // Flags 48 include bit 0x10, so this animation uses the finer 0.04 step. ActionTask
        // receives the target pose and onDone for when the move ends.
        scheduleUpdate(this, view, app.board.MoveHandler(view, false, 0), start, angle, target, app.game.ActionTask(this, onDone, pose, 0), 48)
    }
}

// A pose is a shape: its position is the centre and its angle the shape's angle; a library
// joint's pose is its hit shape.
private fun geom.Shape.angle(): Double = getAngle()
private fun geom.Shape.position(): geom.Point2 = getCenter()
private fun JointLibObj.pose(): geom.Shape = shape()

// A library object is a Payload; a group of bodies (NonEmptyItems) has its bodies as models, and
// a body's pose is its shape.
private val ModelGroup.models: List<*> get() = items
private fun ModelNode.pose(): geom.Shape = getShape()

// The demo starts from the first item of the library panel (a SceneItem): its library object is
// the target, located on the screen through the item's own transform.
private val Placement.target: SceneObject get() = payload
private val Placement.frame: com.solderio.global.ViewTransform get() = transform
private fun com.solderio.global.ViewTransform.locate(point: geom.Point2) = com.solderio.global.GameUtils.toVPos(point, this)

/** The "white" texture: a plain white tile of [size] x [size] pixels (a uniform colour, so its scale does not show). */
private class PlainTexture(private val size: Int) : () -> Any? {
    override fun invoke(): Any? {
        // A new 16 x 16 ARGB_8888 bitmap is built on each call, taking 16 × 16 × 4 = 1024 bytes of
        // pixels, so callers do not share a single instance.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.WHITE)
        return com.solderio.global.WallBitmap(bitmap, 1f)
    }
}

