package app.game

import com.solderio.global.LevelProgress
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private val httpClient = OkHttpClient()

private val exceptionHandler = CoroutineErrorHandler(CoroutineExceptionHandler.Key)

/** The shared handler, for the coroutine scopes other files build (TaskRunner2, LevelHelper). */
@JvmField val scope: CoroutineExceptionHandler = exceptionHandler

/**
 * Runs [block] on the synchronous HTTP response for [url]. Uses
 * HEAD when [head] is true, else GET. The response is closed afterwards,
 * so callers that need the body bytes must read them inside [block].
 */
internal suspend fun executeRequest(url: String, head: Boolean, block: suspend (Response) -> Any?): Any? {
    val requestUrl = when {
        // WebSocket schemes become HTTP ones because toHttpUrl accepts only http and https.
        url.startsWith("ws:", ignoreCase = true) -> "http:" + url.substring(3)
        url.startsWith("wss:", ignoreCase = true) -> "https:" + url.substring(4)
        else -> url
    }
    val builder = Request.Builder().url(requestUrl.toHttpUrl())
    if (head) {
        builder.method("HEAD", null)
    }
    val request = builder.build()
    // execute blocks the calling thread, and network failures throw IOException.
    val response = httpClient.newCall(request).execute()
    return response.use { block(response) }
}

/**
 * Reads the whole response body into a byte array, checked against its
 * Content-Length; null when the response has no body.
 */
internal fun readBytes(response: Response): ByteArray? {
    val body = response.body ?: return null
    val contentLength = body.contentLength()
    // A ByteArray cannot hold more than Int.MAX_VALUE bytes.
    if (contentLength > Int.MAX_VALUE.toLong()) {
        throw IOException("Cannot buffer entire body for content length: $contentLength")
    }
    val bytes = body.source().use { it.readByteArray() }
    // -1 means the length is unknown, so only a declared length is checked.
    if (contentLength != -1L && contentLength != bytes.size.toLong()) {
        throw IOException("Content-Length ($contentLength) and stream length (${bytes.size}) disagree")
    }
    return bytes
}

internal fun storageUrl(path: String): String {
    // Requires an active game; an unset storageHost falls back to the default host.
    // The setting content.url names it in runs and tests: this machine.
    val host = LevelProgress.activeGame!!.config().onlineConfig("storageHost") ?: System.getProperty("content.url", "https://storage.example")
    return "$host/solderio/$path"
}

internal suspend fun fetchWith(url: String, block: suspend (Response) -> Any?): Any? =
    executeRequest(url, false, block)

internal fun launchLoop(block: suspend (CoroutineScope) -> Unit) {
    // Each call gets its own scope on Main, and uncaught failures go to exceptionHandler.
    CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler).launch {
        DelegateInvoker(block).run(this)
    }
}

private fun MainGameActivityHelper.config() = getAppData()
