package app.hint

import com.solderio.global.VPos

// `loader` selects which of the bundled behaviours runs; `function` holds the data that behaviour needs.
class HintFunction(val function: Any, val loader: Int) : (Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?): Any? {
        when (loader) {
            0 -> {
                // Places a widget of the given height inside the layout, keeping a centered one within the screen half.
                val extent = second as Float
                val layout = function as TimedTextDrawable
                // Top-aligned widgets use the position as is; others are offset by their height.
                // Example: height 1000, size 0.5, extent 100, centered: 500 - 100 = 400, under the
                // limit 450.
                val offset = if (layout.style.interpolator == NullSerializer.INSTANCE) 0.0f else extent
                val size = layout.style
                val centered = size.interpolator == DefaultLayoutParams.INSTANCE
                val state = layout.host
                val limit = if (centered) {
                    state.baseHeight / 2 - extent / 2
                } else {
                    Float.MAX_VALUE
                }
                return VPos(
                    layout.shadow.size * state.zoom,
                    (state.baseHeight * size.size - offset).coerceAtMost(limit)
                )
            }
            else -> throw IllegalArgumentException("loader $loader")
        }
    }
}
