package app.imagecache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.game.GameFlowCallback
import app.game.GameUtils
import app.game.LevelHelper
import app.game.launchLoop
import app.render.CanvasDrawAction
import app.result.getOrLog
import com.google.firebase.database.FirebaseDatabase
import com.solderio.global.AppData
import com.solderio.global.BitmapHelper
import com.solderio.global.GameUtils as LevelGameUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

object ThumbnailLoader {
    var isPreloading: Boolean = false

    /**
     * Loads or releases the thumbnail of a level item depending on its distance from the scroll position.
     * Returns true once the item has been looked up on disk and, when the list is idle, rendered.
     */
    suspend fun loadThumbnail(list: LevelList, item: DiskImageCache, priority: Int): Boolean {
        val targetY = list.computeSlotY(list.indexOfLevel(item))
        val distance = targetY - list.scrollYPos
        val baseH = list.context.baseHeight

        val isActive = when (priority) {
            // Priority 0 keeps only a narrow window: with baseH 1000, items from -40 to 1000
            // pixels away stay active.
            0 -> distance <= baseH && -baseH * 0.2f * 0.2f <= distance
            1 -> distance <= baseH * 1.5f && -0.5f * baseH <= distance
            else -> distance <= baseH * 2.0f && -baseH <= distance
        }

        if (!isActive) {
            // Leaving priority 1 frees the decoded bitmap but keeps a WebP copy, so returning to
            // view needs no new render.
            if (priority == 1 && item.memoryBitmap != null) {
                val b = item.memoryBitmap
                item.memoryBitmap = null
                if (b != null) {
                    item.encodedBytes = withContext(Dispatchers.IO) { b.encodeWebp() }
                }
            }
            return false
        }

        if (item.memoryBitmap != null || !list.context.host.isAutoThumbnail) {
            return false
        }

        val cached = item.encodedBytes
        if (cached != null) {
            // Priority 2 keeps only the encoded bytes and never decodes them into memory.
            if (priority < 2) {
                item.memoryBitmap = withContext(Dispatchers.IO) { cached.decodeBytes() }
            }
            return false
        }

        val host = list.context.host
        if (host.testMode) {
            val levelIndex = item.key
            if (!GameUtils.localeCache.containsKey(levelIndex)) {
                val prefix = LevelHelper.levelPrefix(host, false)
                FirebaseDatabase.getInstance()
                    .getReference("$prefix/${levelIndex.removeSuffix(".ps")}")
                    .get()
                    .addOnSuccessListener { result -> GameFlowCallback(3, host, levelIndex).invoke(result) }
            }
        }

        val file = host.getThumbFile(item.key).let { if (it.exists()) it else null }
        if (file != null) {
            item.memoryBitmap = withContext(Dispatchers.IO) { file.decodeFile() }
            item.timestamp = System.currentTimeMillis()
            return true
        }

        // A fresh render happens only after 600 ms without a world tick, with scrolling settled
        // and zoom at least baseHeight.
        if (System.currentTimeMillis() - list.context.host.worldManager.lastTick > 600L &&
            list.levelsYPos == list.scrollYPos &&
            list.context.zoom >= list.context.baseHeight) {
            item.memoryBitmap = createThumbnail(list, item, true)
            item.timestamp = System.currentTimeMillis()
        }

        return true
    }

    /**
     * Renders the actual level content onto a bitmap and stores small thumbnails on disk.
     */
    suspend fun createThumbnail(list: LevelList, item: DiskImageCache, useCoroutine: Boolean): Bitmap {
        val host = list.context.host
        // The session is named after the level it loads, as loadLevelInto does: the load and the
        // drawing read that level's records (a tap renders the level before enterLevel names it).
        host.gameStore.loadedLevelName = item.key
        try {
            LevelGameUtils.showLevel(host, host.loadLevel(item.key, false), 14)
        } catch (e: Throwable) {
            // A saved state that fails to load is cleared before loading the level again
            host.getAppData().forLevel(item.key).setSavedLevel(null)
            LevelGameUtils.showLevel(host, host.loadLevel(item.key, false), 14)
        }

        // Background renders use one fifth of the full size, for example 1000 by 500 becomes 200
        // by 100.
        val ctx = if (useCoroutine) 0.2f else 1.0f
        val context = list.context
        val bitmap = BitmapHelper.createCanvasBitmap(
            context.zoom * ctx,
            context.baseHeight * ctx,
            "thumb",
            CanvasDrawAction(list, ctx, 2)
        )

        // Non-fresh levels count as index 0; an empty level list makes maxOf throw.
        val maxIdx = list.getLevels().maxOf { if (it.isFresh) it.maxAge else 0 }

        if (useCoroutine && bitmap.width > 30 && bitmap.height > 30) {
            val ratio = context.zoom / context.baseHeight
            // Only levels up to one past the highest fresh level are written to disk, and only
            // within this aspect range.
            if (ratio in 1.2f..2.8f && item.maxAge <= maxIdx + 1) {
                val file = context.host.getThumbFile(item.key)
                val bytes = withContext(Dispatchers.IO) { bitmap.compressWebp() }
                file.writeBytes(bytes)
            }
        }

        return bitmap
    }

    /**
     * Starts the background thumbnail prefetch once, when auto thumbnails are on and the list is laid out.
     */
    @JvmStatic
    fun prefetchThumbnails(list: LevelList) {
        val context = list.context
        if (context.host.isAutoThumbnail && !isPreloading && context.zoom > 0f && context.hudItems.isEmpty()) {
            // Set before launching so repeated calls cannot start a second prefetch loop.
            isPreloading = true
            launchLoop { settleScrollJob(list) }
        }
    }
}

/**
 * Lossy WEBP at quality 60, in memory; the bitmap itself is left unchanged.
 */
private fun Bitmap.encodeWebp(): ByteArray {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.WEBP, 60, out)
    return out.toByteArray()
}

/**
 * Null when the bytes are empty or not a decodable image.
 */
private fun ByteArray.decodeBytes(): Bitmap? = BitmapFactory.decodeByteArray(this, 0, size)

/**
 * A failure to read or decode is logged with the tag "thloader".
 */
private fun File.decodeFile(): Bitmap? = runCatching {
    val bytes = readBytes()
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrLog("thloader")

/** The same WEBP encoding, as the thumbnail writer calls it. */
private fun Bitmap.compressWebp(): ByteArray = encodeWebp()

private fun AppData.LevelContext.setSavedLevel(value: String?) {
    savedLevel = value
}
