package app.game

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadTrack(service: MainGameActivityHelper, track: () -> Any?) {
    // Any failure skips the remaining tracks. Cancellation is rethrown; other errors are only logged.
    try {
        MusicPlayer.playTrack(service, 1)
        service.postOnMain(WrappedAction(0, track))
        MusicPlayer.playTrack(service, 2)
        MusicPlayer.playTrack(service, 3)
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        Log.w("SOLDERIO", error.message.orEmpty())
    }
}
