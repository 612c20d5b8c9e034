/*
 * Two-argument callback whose behaviour is picked by kind. Kind 0 raises a shared FloatRef to the
 * largest absolute gap seen between x or y and the baselines of the payload's filter and
 * sensorCache. Any other kind reports whether the payload touch event falls inside the rectangle
 * of the level slot with the given id.
 */
package app.game

import android.graphics.RectF
import android.view.MotionEvent
import app.imagecache.DiskImageCache
import app.imagecache.LevelList
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class TouchBoundsFunction(
    private val kind: Int,
    private val state: Any,
    private val payload: Any,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(x: Any?, y: Any?): Any? {
        return when (kind) {
            0 -> {
                val floatRef = state as Ref.FloatRef
                floatRef.element = floatRef.element.coerceAtLeast(abs((x as Float) - (payload as SensorController).filter.value))
                floatRef.element = floatRef.element.coerceAtLeast(abs((y as Float) - payload.sensorCache.value))
                Unit
            }
            else -> {
                val list = state as LevelList
                val id = x as Int
                val cache = y as DiskImageCache
                val left = list.computeSlotX(id)
                val top = list.computeSlotY(id) - list.scrollYPos
                // The slot is 0.2 of zoom wide and 0.2 of baseHeight tall and is shifted up by the
                // scroll position; for example, zoom 1000 gives a width of 200.
                val right = list.computeSlotX(id) + list.context.zoom * 0.2f
                val bottom = list.computeSlotY(id) + list.context.baseHeight * 0.2f - list.scrollYPos
                RectF(left, top, right, bottom).contains(
                    (payload as MotionEvent).x,
                    payload.y
                )
            }
        }
    }
}

private val SensorTracker.value get() = baseline
