package physics.base

import kotlin.jvm.internal.PropertyReference0Impl

// Bound property reference that yields the simple class name of its receiver.
internal class Event(
        receiver: Any,
        owner: Class<*>?,
        name: String,
        signature: String,
        flags: Int
) : PropertyReference0Impl(receiver, owner, name, signature, flags) {
    /**
     * The receiver's runtime class name is read on every call and never cached.
     */
    override fun get(): Any? = receiver.javaClass.simpleName
}
