/*
 * Cancellation exception that records the cancelled job, compares equal by message, job and cause,
 * and keeps its stack trace empty.
 */
package app.coroutine

import java.util.concurrent.CancellationException

/**
 * A subclass of [CancellationException] that carries job instance.
 */
class JobCancellationException(
    message: String?,
    cause: Throwable?,
    @Transient
    @JvmField
    val job: Job
) : CancellationException(message) {
    /**
     * CancellationException takes only a message, so a non-null cause is attached here; initCause
     * may be called only once per throwable.
     */
    init {
        if (cause != null) initCause(cause)
    }

    override fun equals(other: Any?): Boolean =
        other === this ||
                other is JobCancellationException &&
                other.message == message &&
                other.job == job &&
                other.cause == cause

    override fun hashCode(): Int =
        ((message?.hashCode() ?: 0) * 31 + job.hashCode()) * 31 + (cause?.hashCode() ?: 0)

    override fun fillInStackTrace(): Throwable {
        // Skips capturing the stack trace
        stackTrace = emptyArray()
        return this
    }

    override fun toString(): String = "${super.toString()}; job=$job"
}
