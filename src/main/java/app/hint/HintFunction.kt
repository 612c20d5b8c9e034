package app.hint

import app.hint.TimedTextDrawable as WidgetLayout
import com.solderio.global.LevelSession
import com.solderio.global.VPos

// `loader` selects which of the bundled behaviours runs; `function` holds the data that behaviour needs.
class HintFunction(val function: Any, val loader: Int) : (Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?): Any? {
        when (loader) {
            0 -> {
                // Places a widget of the given height inside the layout, keeping a centered one within the screen half.
                val extent = second as Float
                val layout = function as WidgetLayout
                // Top-aligned widgets use the position as is; others are offset by their height.
                // Example: height 1000, size 0.5, extent 100, centered: 500 - 100 = 400, under the
                // limit 450.
                val offset = if (layout.verticalSize.alignment == NullSerializer.INSTANCE) 0.0f else extent
                val size = layout.verticalSize
                val centered = size.alignment == DefaultLayoutParams.INSTANCE
                val state = layout.state
                val limit = if (centered) {
                    state.height / 2 - extent / 2
                } else {
                    Float.MAX_VALUE
                }
                return VPos(
                    layout.horizontalSize.value * state.width,
                    (state.height * size.value - offset).coerceAtMost(limit)
                )
            }
            else -> throw IllegalArgumentException("loader $loader")
        }
    }
}

// The panel's members under the names used above: its vertical and horizontal placement and its
// session, whose zoom and baseHeight are the screen's width and height.
private val WidgetLayout.verticalSize get() = style
private val WidgetLayout.horizontalSize get() = shadow
private val WidgetLayout.state get() = host
private val AnimSpec.alignment get() = interpolator
private val AnimSpec.value get() = size
private val LevelSession.width get() = zoom
private val LevelSession.height get() = baseHeight
