package app.game

import android.util.Log
import com.solderio.global.LevelProgress as AppState
import app.game.ActionTask as ImageLoadedTask
import java.io.File

suspend fun loadImage(imageFile: File, listener: () -> Unit) {
    val filename = imageFile.getName()
    // Prefer the .webp variant of the image and fall back to the original file name
    var imageData = fetchWith(
        storageUrl("images/" + filename.replace(".png", ".webp")),
        { readBytes(it) }
    ) as ByteArray?
    if (imageData == null) {
        imageData = fetchWith(storageUrl("images/" + filename)) { readBytes(it) } as ByteArray?
    }
    // Size shows as null when neither variant was fetched.
    Log.i("SOLDERIO", "image loaded for " + filename + ", size " + imageData?.size)
    // When both fetches return null, no event is logged and the listener is never passed on, so
    // the caller gets no callback.
    if (imageData != null) {
        // Fails fast if the activity has not been initialised yet
        AppState.activity
        MainGameActivityHelper.eventLogger.logEventWithArgs(
            "loaded_image",
            Pair("p0", filename)
        )
        AppState.activity.runTask(ImageLoadedTask(imageFile, imageData, listener))
    }
}

private val AppState.activity get() = activeGame
private fun MainGameActivityHelper.runTask(task: () -> Any?) = postOnMain(task)
