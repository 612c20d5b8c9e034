/*
 * Dispatches on a fixed integer selector, chosen at construction, to one small rule over an
 * untyped argument. Each case casts obj to the type it expects, so a wrong argument throws
 * ClassCastException, and returns a flag, a string, a hint pointer, an iterator or Unit. Cases 4
 * and 12 to 20 find screen points on the session's camera, bodies, play button, world objects or
 * menu buttons. Cases 5 to 11 decide from level info and flagged-level counts whether a hint
 * applies. The private extensions at the end map the names used here onto session, simulator and
 * shape members.
 */
package app.game

import android.os.Bundle
import app.hint.AnimatedItem
import app.render.BoardRenderer
import app.render.Ordering
import app.render.StickyOrdering
import app.util.SupportUtils
import app.util2.CoreUtils
import com.solderio.PhysplayUserInfo
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelHolder
import com.solderio.global.LevelProgress
import com.solderio.global.LevelSession
import com.solderio.global.VPos
import com.google.android.ump.UserMessagingPlatform
import geom.Point2
import geom.Rectangle
import geom.Vectors
import kotlinx.serialization.json.JsonBuilder
import app.game.ScaledSample as HintPointer
import app.game.BundleFiller as LoggerAction
import physics.Solid

class SceneSelector(private val selector:Int) : (Any?) -> Any? {
	override fun invoke(obj: Any?): Any? {
		return when (selector) {
			// putBoolean returns Unit, so this case yields Unit.
			0 -> { obj as Bundle;obj.putBoolean("isTestMode", true) }
			// Formats a stack frame as class, method and line joined by colons, for example
			// "a.B:run:42".
			1 -> { val rec = obj as StackTraceElement; rec.className + ":" + rec.methodName + ":" + rec.lineNumber }
			2 -> { obj as JsonBuilder; Unit }
			3 -> { obj as Boolean; Unit }
			// Yields null when no body has controlObj set; otherwise it points at the body's maxX
			// and minY corner, converted to screen space.
			4 -> { val v = obj as LevelSession; val platform = v.simulation.bodies.list().find { (it.userInfo() as PhysplayUserInfo?)?.controlObj == true }; platform?.let { level -> val cam = v.cameraSettings; val rect = level.shape(); val pt = Point2(rect.maxX(), rect.minCorner().y); HintPointer(cam.worldToScreen(pt), -3.64424747816416, 4f) } }
			5 -> { obj as LevelHolder; LevelProgress.activeGame.getAppData().isLevelsReshuffl() == true }
			6 -> { val g = obj as MainGameActivityHelper; g.gameStore.levelInfo.sceneMoveParams?.isMovable() ?: false }
			// Cases 7, 8 and 11 differ only in the threshold: with 5 flagged levels and a
			// non-unit-scale level, case 8 is true while cases 7 and 11 are false.
			7 -> { val g = obj as MainGameActivityHelper; g.worldList.countFlaggedLevels() > 6 && !SupportUtils.isUnitScale( g.gameStore.levelInfo) }
			8 -> { val g = obj as MainGameActivityHelper; g.worldList.countFlaggedLevels() > 4 && !SupportUtils.isUnitScale( g.gameStore.levelInfo) }
			// Cases 9 and 10 differ only in hasGravity, and both need at least two fresh one-scale
			// levels.
			9 -> { val g = obj as MainGameActivityHelper; val info = g.gameStore.levelInfo; SupportUtils.isUnitScale( info) && !info.hasGravity && g.worldList.getLevels().count { SupportUtils.isOneScale( it.source) && it.isFresh } > 1 }
			10 -> { val g = obj as MainGameActivityHelper; val info = g.gameStore.levelInfo; SupportUtils.isUnitScale( info) && info.hasGravity && g.worldList.getLevels().count { SupportUtils.isOneScale( it.source) && it.isFresh } > 1 }
			11 -> { val g = obj as MainGameActivityHelper; g.worldList.countFlaggedLevels() > 20 && !SupportUtils.isUnitScale( g.gameStore.levelInfo) }
			// Yields null without a target body; a non-Rectangle shape throws. The x coordinate is
			// the midpoint of minX and the converted point's x, at the top edge maxY.
			12 -> { val v = obj as LevelSession; v.targetBody?.let { level -> val cam = v.cameraSettings; val rect = level.shape as Rectangle; val p = SupportUtils.toPoint(rect); val pt = Point2((rect.minX() + p.x) / 2, rect.maxY()); HintPointer(cam.worldToScreen(pt), 1.5707963267948966, 4f) } }
			13 -> { val v = obj as LevelSession; val cam = v.cameraSettings; HintPointer(VPos(cam.viewWidth / 2, v.baseHeight * 0.6f), null, 4f) }
			// Starts at the play button's centre and steps out 0.9 of its radius along the polar
			// direction; this point is used as is, with no camera conversion.
			14 -> { val r = obj as LevelSession; val circ = r.eventHandler; val tip = Point2(circ.centerX.toDouble(), circ.centerY.toDouble()) + Vectors.polar(circ.radius * 0.9, 2.0420352248333655); HintPointer(VPos(tip.x.toFloat(), tip.y.toFloat()), -1.5786503084288708, 1.2f) }
			// first throws NoSuchElementException if no body is steel.
			15 -> { val v = obj as LevelSession; val platform = v.simulation.bodies.list().first { it.material == MaterialTypes.steel }; val cam = v.cameraSettings; val rect = platform.shape(); HintPointer(cam.worldToScreen(Point2(rect.minCorner().x, rect.maxY())), 1.5707963267948966, 4f) }
			16 -> { val e = obj as LevelSession; val grid = e.panel.grid; HintPointer(VPos(grid.offset().x + grid.cellSize() / 2, grid.offset().y + grid.cellSize() * 0.7f), -1.5707963267948966, 4f) }
			// Takes the third library body, so fewer than three throws IndexOutOfBoundsException;
			// the pointer sits at the centre of that body's bounds.
			17 -> { val t = obj as LevelSession; val platform = t.simulation.bodies.list().filter { (it.userInfo() as PhysplayUserInfo?)?.inLib == true }[2]; val cam = t.cameraSettings; val centerX = platform.shape().let { (it.maxX() + it.minCorner().x) / 2.0 }; val centerY = platform.shape().let { (it.maxY() + it.minCorner().y) / 2.0 }; HintPointer(cam.worldToScreen(Point2(centerX, centerY)), 3.141592653589793, 4f) }
			18 -> { val t = obj as LevelSession; HintPointer(VPos(t.zoom * 0.5f, t.baseHeight * 0.9f), null, 2f) }
			// Cases 19 and 20 place the pointer at the button's horizontal centre, 1.4 button
			// sizes below its top. They differ only in which button is used and in the last
			// argument.
			19 -> { val t = obj as LevelSession; val handler = t.panel.primaryIcon; HintPointer(VPos(CoreUtils.getSize(handler).x + handler.size / 2, CoreUtils.getSize(handler).y + handler.size * 1.4f), -1.5707963267948966, 1.4f) }

			20 -> { val t = obj as LevelSession; val handler = t.panel.secondaryIcon; HintPointer(VPos(CoreUtils.getSize(handler).x + handler.size / 2, CoreUtils.getSize(handler).y + handler.size * 1.4f), -1.5707963267948966, 1.2f) }
			21 -> { obj as Int; Unit }
			// The event is logged before finish is called.
			22 -> { obj as AnimatedItem; val g = obj.getGame(); val eventLogger = MainGameActivityHelper.eventLogger; eventLogger.logEvent("game_left", LoggerAction(eventLogger, 6)); g.host.activity.finish() }
			// If getConsentInformation gives null, the reset is skipped, but the activity still
			// finishes.
			23 -> { obj as AnimatedItem; UserMessagingPlatform.getConsentInformation(obj.getGame().host.activity)?.reset(); obj.getGame().host.activity.finish() }
			// The same library test used by case 17.
			24 -> { val t = obj as Solid; (t.userInfo() as PhysplayUserInfo?)?.inLib == true }
			25 -> { obj as StickyOrdering; GraphicsUtils.isExpired(obj.time, 300L) }
			// True if either object blocks the other, so argument order does not matter.
			26 -> { val pq = obj as Ordering; BoardRenderer.isBlocked(pq.bottomObj, pq.topObj) || BoardRenderer.isBlocked(pq.topObj, pq.bottomObj) }

			27 -> { (obj as Sequence<*>).iterator() }
			// Returns the argument unchanged; any selector above 28 reports only whether obj is
			// null.
			28 -> { obj  }
			else -> obj == null

		}
	}

}

private fun com.solderio.global.AppData.isLevelsReshuffl() = isLevelsReshuffl
private fun com.solderio.SceneMoveParams.isMovable() = isMovable
private val LevelSession.simulation get() = getSimulation()
private val app.motion.Simulator.bodies get() = scheduler
private fun app.motion.SimulatorScheduler.list(): List<Solid> = items
private fun Solid.userInfo() = userData
private fun Solid.shape() = shape
private fun geom.Shape.minX() = minX
private fun geom.Shape.maxX() = maxX
private fun geom.Shape.maxY() = maxY
/**
 * Builds the min corner from minX and minY, pairing with maxX and maxY for the opposite edges.
 */
private fun geom.Shape.minCorner() = Point2(minX, minY)
// The help pages' pointer targets, on the session members that hold them: the round start button
// (page 3), the library panel (page 4: the pointer goes half a panel width in, 0.7 of it down) and
// the toolbar's two hint buttons (pages 6 and 7).
private val LevelSession.eventHandler get() = playButton
/**
 * Returns the session itself, so panel.grid resolves to worldObjects and panel.primaryIcon to the
 * menu's left button.
 */
private val LevelSession.panel get() = this
private val LevelSession.grid get() = worldObjects
private fun BoardView.offset() = VPos(bounds.left, bounds.top)
private fun BoardView.cellSize() = bounds.width()
private val LevelSession.primaryIcon get() = menuScreen.leftButton
private val LevelSession.secondaryIcon get() = menuScreen.rightButton
