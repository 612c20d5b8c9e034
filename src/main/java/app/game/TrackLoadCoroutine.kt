package app.game

import android.util.Log

suspend fun loadTrack(service: MainGameActivityHelper, track: () -> Any?) {
    // Any failure skips the remaining tracks. The error is only logged, never rethrown.
    try {
        MusicPlayer.playTrack(service, 1)
        service.postOnMain(WrappedAction(0, track))
        MusicPlayer.playTrack(service, 2)
        MusicPlayer.playTrack(service, 3)
    } catch (error: Throwable) {
        Log.w("SOLDERIO", error.message.orEmpty())
    }
}
