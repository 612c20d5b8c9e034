package app.game

import android.os.Bundle

/**
 * Fills an analytics bundle with (name, value) pairs, each value put as a string; built by
 * Analytics.logEventWithArgs (kind 1, the only kind the app builds).
 */
class ObjectComparator(private val pairs: Array<out Pair<*, *>>, private val kind: Int) : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        for ((name, value) in pairs) {
            bundle.putString(name as String, value?.toString())
        }
    }
}
