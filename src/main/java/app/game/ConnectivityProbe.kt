package app.game

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

class ConnectivityProbe() : suspend (CoroutineScope) -> Unit {
    /** LevelHelper launches the probe as a coroutine block, handing it no completion. */
    constructor(completion: Continuation<*>?) : this()

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        try {
            try {
                executeRequest(probed("https://www.google.com"), true) { LevelHelper.initialized = it.isSuccessful }
            } catch (error: Throwable) {
                Log.w("SOLDERIO", error.message ?: "")
            }
            if (!LevelHelper.initialized) {
                executeRequest(probed("https://www.yandex.ru"), true) { LevelHelper.initialized = it.isSuccessful }
            }
        } catch (error: Throwable) {
            // Any failure from either request is only logged, so run never throws.
            Log.w("SOLDERIO", error.message ?: "")
        }
    }
}

/** The address the probe asks: the setting content.url (this machine, in runs and tests), else url. */
private fun probed(url: String) = System.getProperty("content.url") ?: url

/**
 * The start's online part: a new start is offline until the probe finds the network; with it,
 * [then] runs on the main thread.
 */
fun whenOnline(host: MainGameActivityHelper, then: () -> Any?) {
    LevelHelper.initialized = false
    CoroutineScope(LevelHelper.dispatcher + scope).launch {
        ConnectivityProbe().run()
        if (LevelHelper.initialized) host.postOnMain(then)
    }
}
