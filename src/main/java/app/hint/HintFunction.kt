package app.hint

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
                val offset = if (layout.verticalSize.alignment == TopAlignment) 0.0f else extent
                val size = layout.verticalSize
                val centered = size.alignment == DefaultLayoutParams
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
            // Finds the next character from the set at or after from. The match length is always
            // 1, and the result is null if none is found.
            1 -> {
                val text = first as CharSequence
                val from = second as Int
                val index = text.indexOfAny(function as CharArray, from, false)
                return if (index < 0) null else Pair(index, 1)
            }
            else -> {
                // Finds the earliest position at or after from where any of the strings starts,
                // and returns that index with the string's length.
                val text = first as CharSequence
                var from = second as Int
                @Suppress("UNCHECKED_CAST")
                val strings = function as List<String>
                var match: Pair<Int, String>? = null
                // A single string goes straight to indexOf.
                if (strings.size == 1) {
                    val element = strings.single()
                    val index = text.indexOf(element, from)
                    match = if (index >= 0) Pair(index, element) else null
                } else {
                    // A negative from is clamped to 0. The range includes text.length, so an empty
                    // string can match at the end. At one position the earlier string in the list
                    // wins.
                    from = if (from < 0) 0 else from
                    val range = from..text.length
                    val step = range.step
                    val last = range.last
                    // The range step is 1, so a from past the end skips the search and yields
                    // null.
                    if (step > 0 && from <= last || step < 0 && last <= from) {
                        while (true) {
                            val found = if (text is String) {
                                strings.firstOrNull { it.regionMatches(0, text, from, it.length) }
                            } else {
                                strings.firstOrNull { it.regionMatches(0, text, from, it.length, false) }
                            }
                            if (found != null) {
                                match = Pair(from, found)
                                break
                            }
                            if (from == last) {
                                break
                            }
                            from += step
                        }
                    }
                }
                return if (match == null) null else Pair(match.first, match.second.length)
            }
        }
    }
}
