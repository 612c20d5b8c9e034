// Decompiled kotlinx.coroutines internals (the ThreadContext fold lambdas countAll/findOne/updateState, around ThreadContextElement, here named app.coroutine.DeferredEvent); not compiled: the app uses kotlinx.coroutines itself and nothing calls this class.
package physics.base

import app.coroutine.DeferredEvent
import kotlin.jvm.internal.Lambda

// kind 0 counts DeferredEvent elements, kind 1 keeps the first DeferredEvent found,
// any other kind returns the accumulated value unchanged.
class EventCombiner(arity: Int, val kind: Int) : Lambda<Any?>(arity), Function2<Any?, Any?, Any?> {
    override operator fun invoke(accumulated: Any?, element: Any?): Any? = when (kind) {
        // A non-Int accumulator counts as 1, so null followed by a DeferredEvent gives 2. An
        // accumulator of 0 returns the element instead.
        0 -> if (element is DeferredEvent) (if (accumulated as? Int ?: 1 == 0) element else 1 + (accumulated as? Int ?: 1)) else accumulated
        // A non-null accumulator that is not a DeferredEvent throws.
        1 -> accumulated as DeferredEvent? ?: element as? DeferredEvent
        else -> accumulated
    }

    companion object {
        val ORDER = EventCombiner(2, 0)
        val FIRST_NON_NULL = EventCombiner(2, 1)
        val LAST_SUBJECT = EventCombiner(2, 2)
    }
}
