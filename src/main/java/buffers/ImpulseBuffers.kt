package buffers

/** A list of keys with a double each, read by index (keys[i], values[i], i < size). */
class DoubleMap(capacity: Int) {
    @JvmField
    var keys = arrayOfNulls<Any>(capacity)

    @JvmField
    var values = DoubleArray(capacity)

    @JvmField
    var size = 0

    /** Adds [value] under [key]; a key already present gets the mean of both values. */
    fun put(key: Any, value: Double) {
        for (index in 0 until size) {
            if (keys[index] == key) {
                values[index] = (values[index] + value) / 2
                return
            }
        }
        if (size == keys.size) {
            keys = keys.copyOf(size * 2 + 1)
            values = values.copyOf(size * 2 + 1)
        }
        keys[size] = key
        values[size] = value
        size++
    }
}

/** A list of keys with an object value each, read by index. */
class ObjectMap(capacity: Int) {
    @JvmField
    var keys = arrayOfNulls<Any>(capacity)

    @JvmField
    var values = arrayOfNulls<Any>(capacity)

    @JvmField
    var size = 0

    fun put(key: Any, value: Any) {
        for (index in 0 until size) {
            if (keys[index] == key) {
                values[index] = value
                return
            }
        }
        if (size == keys.size) {
            keys = keys.copyOf(size * 2 + 1)
            values = values.copyOf(size * 2 + 1)
        }
        keys[size] = key
        values[size] = value
        size++
    }
}

/** One pass of the complex solve: the scalar force changes (by world.Jacobian) and the vector
 * force changes of the joints (by world.PinAxis), gathered before they are applied together. */
class ImpulseBuffers(capacity: Int) {
    @JvmField
    val impulses = DoubleMap(capacity)

    @JvmField
    val pinImpulses = ObjectMap(capacity)
}
