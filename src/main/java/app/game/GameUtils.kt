/*
 * Holds process-wide state for the game flow, switches the app language, and draws two overlays:
 * node id labels and speed markers. setAppLocale changes both the JVM default locale and the
 * activity's resource configuration, which GameStep's language cycling reads back on its next run.
 * The drawing methods read the session's camera and HUD items or motion state on each call, so
 * cameraSettings must be set, and gameLoop too for the speed markers.
 */
package app.game

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import app.render.ChainSource
import app.render.ShapeDrawer
import app.render.SingleSource
import app.render.BoardRenderer
import com.solderio.MainActivity as BaseActivity
import app.render.DrawOrderSorter
import physics.FixtureData
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession
import physics.Solid
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

object GameUtils {
    /**
     * Seeded from the clock, so its sequence differs each time this object is first loaded.
     */
    val sessionStart = Random(System.currentTimeMillis())
    @JvmField val localeCache = LinkedHashMap<Any?, Any?>()

    /**
     * Read and set by GameStep step 4: false makes that step reload the current level, true makes
     * it advance.
     */
    var levelChecked: Boolean = false
    /**
     * True until step 4 first runs, so the intro load path is taken once.
     */
    var showIntro: Boolean = true

    fun setAppLocale(activity: BaseActivity, lang: String) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val res = activity.resources
        // Works on a copy of the configuration and applies it through updateConfiguration with the
        // current display metrics.
        val conf = Configuration(res.configuration)
        conf.setLocale(locale)
        activity.resources.updateConfiguration(conf, activity.resources.displayMetrics)
    }

    fun drawStickLabels(canvas: Canvas, game: LevelSession) {
        val camera = game.cameraSettings!!
        val paint = GraphicsUtils.sharedPaint
        // The paint is shared, so it is reset first to clear color, style and other settings left
        // by earlier users.
        paint.reset()
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = 16.0f

        // Collect every node, whether it stands alone or belongs to a chain
        val items = game.hudState.items
        // Items that are neither single nor chain sources contribute no nodes.
        val shapes = items.flatMap { item ->
            when(item) {
                is SingleSource -> listOf(item.node)
                is ChainSource -> item.chain.nodes
                else -> emptyList()
            }
        }

        // Single nodes get their id next to them, clamped to the view; sticks get ids at both ends
        for (shape in ShapeDrawer.groupShapes(shapes)) {
            when (shape) {
                is SingleSource -> {
                    val pos = camera.worldToScreen(shape.node.shape.center)
                    val label = shape.node.id.toString()
                    // Only the left and bottom edges are clamped: in a 1000 by 500 view a node at
                    // (5, 600) is labelled at (20, 490).
                    val minX = camera.viewWidth * 0.02f
                    val x = max(pos.x, minX)
                    val maxY = camera.viewHeight * 0.98f
                    canvas.drawText(label, x, min(pos.y, maxY), paint)
                }
                is ChainSource -> {
                    // Only chains named "stick" are labelled, and nothing is drawn for them when
                    // screenPoints returns null.
                    if (shape.chain.type == "stick") {
                        val chainCamera = game.cameraSettings!!
                        val chain = shape.chain
                        val points = BoardRenderer.screenPoints(chain, chainCamera, 2)
                        if (points != null) {
                            val firstIds = chain.nodes.map { it.id }
                            // The first node's id goes at the first screen point and the last
                            // node's id at the last one.
                            canvas.drawText(firstIds.first().toString(), points.first().x, points.first().y, paint)
                            val lastIds = chain.nodes.map { it.id }
                            canvas.drawText(lastIds.last().toString(), points.last().x, points.last().y, paint)
                        }
                    }
                }
            }
        }
    }

    fun drawGraphOverlay(canvas: Canvas, game: LevelSession) {
        // A fresh Paint on each call, unlike the shared one in drawStickLabels.
        val paint = Paint()
        paint.textSize = 28.0f
        paint.color = GraphicsUtils.WHITE

        val cam = game.cameraSettings!!
        val width = cam.viewWidth

        val height1 = game.baseHeight
        val host = game.host
        val state = host.gameLoop!!.state
        // Each marker's height is a value over computeLimit, scaled to baseHeight: speed 3 with
        // limit 6 and baseHeight 800 puts the dot at y 400, and a larger ratio draws lower because
        // canvas y grows downward.
        val y1 = (state.speed / state.cost()) * height1
        canvas.drawCircle(width * 0.9f, y1.toFloat(), 6f, paint)

        val height2 = game.baseHeight
        val state2 = host.gameLoop!!.state
        // The second marker, further right, scales speedCap the same way.
        val y2 = (state2.speedCap / state2.cost()) * height2
        canvas.drawCircle(width * 0.95f, y2.toFloat(), 6f, paint)

        // Draw level info
        canvas.drawText(game.levelKey, 10f, 30f, paint)
    }
}

// GameUtils' names for members that stand under other names in the render and model classes.
private val DrawOrderSorter.items get() = sorted
private val FixtureData.nodes: List<Solid> get() = members
private val FixtureData.type get() = name
private fun ShapeDrawer.groupShapes(shapes: List<Solid>) = toShapes(shapes)
private fun BoardRenderer.screenPoints(chain: FixtureData, camera: com.solderio.global.ViewTransform, edge: Int) =
    createGroupPoints(chain, camera, edge)
private val app.motion.MotionController.speed get() = targetSpeed
private fun app.motion.MotionController.cost() = computeLimit()
