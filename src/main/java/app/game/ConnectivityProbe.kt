package app.game

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class ConnectivityProbe() : suspend (CoroutineScope) -> Unit {
    /** LevelHelper launches the probe as a coroutine block, handing it no completion. */
    constructor(completion: Continuation<*>?) : this()

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        try {
            executeRequest("https://www.google.com", true) { LevelHelper.initialized = it.isSuccessful }
            if (!LevelHelper.initialized) {
                executeRequest("https://www.yandex.ru", true) { LevelHelper.initialized = it.isSuccessful }
            }
        } catch (error: Throwable) {
            // Any failure from either request is only logged, so run never throws.
            Log.w("SOLDERIO", error.message ?: "")
        }
    }
}
