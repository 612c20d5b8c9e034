@file:JvmName("ResultLog")

package app.result

import app.game.Logger

private val logger = Logger("SOLDERIO:result")

/**
 * The value of a successful result; a failure is logged (with the tap sound and the throttled
 * report that Logger.logError makes) under the given message, and gives null.
 */
@JvmName("getOrLog")
fun <T> Result<T>.getOrLog(message: String): T? {
    val error = exceptionOrNull() ?: return getOrNull()
    logger.logError(message, error)
    return null
}
