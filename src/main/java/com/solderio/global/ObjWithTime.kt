/*
 * Pairs any object with a Long time as a value: two are equal only when their obj values are equal
 * and their times match, and hashCode combines both as obj's hash times 31 plus the time's hash.
 */
package com.solderio.global


class ObjWithTime(@JvmField val obj: Any, @JvmField val time: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ObjWithTime) {
            return false
        }
        if (obj != other.obj) {
            return false
        }
        return time == other.time
    }

    override fun hashCode(): Int {
        return obj.hashCode() * 31 + time.hashCode()
    }

    override fun toString(): String {
        return "ObjWithTime(o=$obj, time=$time)"
    }
}
