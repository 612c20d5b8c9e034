/*
 * Fetches music tracks, builds the music download panel on a level session, and acts as the error
 * log sink. playTrack downloads a track's bytes, then on the main dispatcher writes them to the
 * track's file and logs a music_loaded event. setupPanel adds a button to the session's controls
 * and an icon label to its HUD, hands the button to the label's trigger callback, and can post a
 * task over both after a delay. The private helpers below forward named-argument calls to the HTTP
 * functions and the app.hint builders.
 */
package app.game

import com.solderio.R
import android.util.Log
import app.hint.ButtonWidget
import app.hint.AnimSpec
import app.hint.EmptySerializer
import app.hint.SizeHolder
import app.hint.TextEffects
import com.solderio.global.GameUtils
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelHolder
import com.solderio.global.LevelSession
import app.util2.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.AppUtils
import world.LogSink

internal object MusicPlayer : LogSink {

    suspend fun playTrack(level: LevelHolder, track: Int) {
        val url = RemoteAssets.storageUrl("music/track$track.mp3")
        // A non-success response throws IllegalStateException with the status code, so no file is
        // written; on success the block returns the body bytes, which is why the result is cast to
        // ByteArray.
        val bytes = RemoteAssets.executeRequest(url, false, TrackSuspendFunction(null)) as ByteArray
        // The file write and the event log both run on Dispatchers.Main, after the download has
        // finished.
        withContext(Dispatchers.Main, MusicLoader(level, track, bytes, null))
    }

    @JvmStatic
    fun setupPanel(session: LevelSession, delayed: Boolean) {
        // The button text is R.string.music_download_button formatted with the argument "12".
        val s = GameUtils.getFormattedString(R.string.music_download_button, "12")
        val color = TextEffects.outlineColor
        val button = ButtonWidget(
            session,
            s,
            facet = 0.37f,
            animationSpeed = 0.8f,
            fontSize = 0.04f,
            boxField = 0,
            deformationMode = 0.5f,
            onReleaseActions = null,
            instanceColor = 864
        )
        session.uiControls = session.uiControls + button
        // The label's trigger callback holds the session and the button built above.
        val label = MenuUtils.createIconLabel(
            session = session,
            menu = R.string.music_label,
            size = MenuUtils.createSizeWithMode(
                mode = 0.32f,
                serializer = EmptySerializer.INSTANCE
            ),
            spacing = MenuUtils.createSpacing(0.03),
            animation = AnimSpec(0.8f),
            onTriggerHandler = GameFlowCallback(
                type = 1,
                app = session,
                menuItem = button
            ),
            maxHeight = 64
        )
        session.hudItems = session.hudItems + label
        // When delayed is true, a type 4 task over the session, label and button is posted after
        // 20 * 150 = 3000 ms.
        if (delayed) {
            session.postDelayed(
                milliseconds = 20 * 150L,
                runnable = ActionTask(
                    game = session,
                    animItem = label,
                    menuItem = button,
                    type = 4
                )
            )
        }
    }

    /**
     * Every message goes to Logcat under SOLDERIO, with a tap sound if a shared helper exists. A
     * report goes to ErrorLogger only when isExpired accepts sessionTime with 10000 ms, and
     * sessionTime is reset before reporting, so reports are spaced by that check.
     */
    override fun log(message: String, throwable: Throwable?) {
        Log.e("SOLDERIO", message, throwable)
        MainGameActivityHelper.sharedHelper?.playTapSound(true)
        val t = MainGameActivityHelper.eventLogger ?: return
        if (GraphicsUtils.isExpired(t.sessionTime, 10000L)) {
            t.sessionTime = System.currentTimeMillis()
            ErrorLogger.report(message, throwable, t, "phys_error")
        }
    }
}

// The suspend blocks of playTrack: the response's bytes, or an error naming the status; the bytes
// saved as the track's file, with the event that the music loaded.
private fun TrackSuspendFunction(completion: Nothing?): suspend (okhttp3.Response) -> Any? =
    { if (it.isSuccessful) readBytes(it) else throw IllegalStateException("no track, " + it.code) }

/**
 * level must be a MainGameActivityHelper, or the cast throws ClassCastException before anything is
 * written.
 */
private fun MusicLoader(level: LevelHolder, track: Int, bytes: ByteArray, completion: Nothing?): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = {
    AppUtils.trackFile((level as MainGameActivityHelper).activity, track).writeBytes(bytes)
    MainGameActivityHelper.eventLogger.logEvent("music_loaded")
}

/** The storage host's files, fetched through HttpFetch.kt. */
private val RemoteAssets = object {
    fun storageUrl(path: String) = app.game.storageUrl(path)
    suspend fun executeRequest(url: String, head: Boolean, block: suspend (okhttp3.Response) -> Any?) =
        app.game.executeRequest(url, head, block)
}

// The builder names and parameters setupPanel was written with, over the HUD classes that hold them
// (the label's slots in the order of ButtonWidget's factory form: y, x, text size, scale, defaults).
private fun ButtonWidget(
    session: LevelSession, text: String, facet: Float, animationSpeed: Float, fontSize: Float,
    boxField: Int, deformationMode: Float, onReleaseActions: Any?, instanceColor: Int
) = app.hint.ButtonWidget(session, text, facet, animationSpeed, fontSize, boxField, deformationMode, onReleaseActions, instanceColor)

private val MenuUtils = object {
    fun createIconLabel(
        session: LevelSession, menu: Int, size: AnimSpec, spacing: SizeHolder, animation: AnimSpec?,
        onTriggerHandler: (Any?) -> Any?, maxHeight: Int
    ) = app.hint.MenuUtils.createIconLabel(session, menu, size, spacing, animation, onTriggerHandler, maxHeight)

    // The Float is widened to Double, so 0.32f arrives as about 0.3199999928.
    fun createSizeWithMode(mode: Float, serializer: app.serial.support.JsonDecoderBase) =
        app.hint.MenuUtils.createSizeWithMode(mode.toDouble(), serializer)

    fun createSpacing(value: Double) = app.hint.MenuUtils.createSpacing(value)
}

private fun GameFlowCallback(type: Int, app: Any?, menuItem: Any?, named: Unit = Unit) = FlowCallback(type, app, menuItem)

private fun ActionTask(game: Any?, animItem: Any?, menuItem: Any?, type: Int, named: Unit = Unit) = Task(game, animItem, menuItem, type)

private fun LevelSession.postDelayed(milliseconds: Long, runnable: () -> Any?) = postDelayed(milliseconds, runnable)
private typealias FlowCallback = GameFlowCallback
private typealias Task = ActionTask
