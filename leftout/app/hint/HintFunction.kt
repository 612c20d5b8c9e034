// Not compiled: branches 1 and 2 of app.hint.HintFunction, which R8 had merged into that class. They are
// kotlin-stdlib internals (the indexOfAny / findAnyOf lambdas of rangesDelimitedBy), not app code, and no
// caller builds a HintFunction with loader 1 or 2. Moved here verbatim.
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
