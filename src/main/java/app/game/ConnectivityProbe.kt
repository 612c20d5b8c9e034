package app.game

import android.util.Log

class ConnectivityProbe {
    suspend fun run() {
        try {
            executeRequest("https://www.google.com", true, SessionInitContinuation())
            if (!LevelHelper.initialized) {
                executeRequest("https://www.yandex.ru", true, SettingsInitContinuation())
            }
        } catch (error: Throwable) {
            // Any failure from either request is only logged, so run never throws.
            Log.w("SOLDERIO", error.message ?: "")
        }
    }
}
