/*
 * Brings the local folder for one level number in line with the remote storage listing. sync
 * fetches a comma-separated manifest and deletes cached files that are missing from it but also
 * ship in the bundled world-files2 assets. It then downloads each listed file and saves those
 * whose Last-Modified second differs from the local copy. File deletes and writes run on the main
 * thread through the small task classes below. When anything changed, ClearCacheJob reloads the
 * level list once at the end. invoke lets the class be launched directly as a coroutine block.
 */
package app.game

import app.game.MainGameActivityHelper as GameContext
import app.imagecache.ThumbnailLoader
import com.solderio.LevelLoader
import com.solderio.global.LevelHolder
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LevelFileSync(
    private val level: Int,
    private val rootDir: File,
    private val appContext: LevelHolder
) : suspend (CoroutineScope) -> Unit {
    /** TaskRunner2 launches the sync as a coroutine block, handing it no completion. */
    constructor(level: Int, rootDir: File, appContext: LevelHolder, completion: Continuation<*>?) :
        this(level, rootDir, appContext)

    override suspend fun invoke(scope: CoroutineScope) = sync()

    suspend fun sync() {
        val levelFolder = "levels${level}"
        // A manifest response without a body ends the sync before anything is touched; a body of
        // "a.json, b.json" becomes [a.json, b.json] after trimming.
        val manifest = fetchWith(storageUrl("$levelFolder/list")) { it.body?.string() } as String?
            ?: return
        val remoteFiles = manifest.split(",").map { it.trim() }

        var modified = false

        // Local files named in the manifest are left to the download loop. An unlisted file is
        // removed only when the bundled assets hold the same name, and that removal counts as a
        // change. A missing rootDir gives a null listing and skips this step.
        rootDir.listFiles()?.forEach { cached ->
            if (remoteFiles.any { it == cached.name }) return@forEach

            val context = appContext as GameContext
            if (context.androidContext.assets.list("world-files2")!!.toSet().contains(cached.name)) {
                GameContext.eventLogger.logEventWithArgs(
                    "level_override_removed",
                    "level" to cached.name
                )
                modified = true
                withContext(Dispatchers.Main) { FileDeleter(cached).run() }
            }
        }

        for (fileName in remoteFiles) {
            // Each download yields the body bytes and the Last-Modified header in epoch
            // milliseconds. A missing header skips the file here, and a missing body skips it
            // after the path and time checks.
            val result = fetchWith(storageUrl("$levelFolder/$fileName")) { readBytes(it) to it.headers.getDate("Last-Modified")?.time } as Pair<ByteArray?, Long?>?
                ?: continue
            val (bytes, lastModified) = result

            if (lastModified == null) continue

            val localFile = File(rootDir, fileName)
            // Manifest entries that resolve outside rootDir are skipped.
            if (!isWithinRoot(localFile)) continue
            // Modification times are compared at second precision.
            if (localFile.exists() && localFile.lastModified() / 1000 == lastModified / 1000) continue
            if (bytes == null) continue

            val context = appContext as GameContext
            // The decrypted text is parsed as a level before anything is written, so a file that
            // throws here stops the whole sync and is not saved.
            LevelLoader.loadLevelWithDefaults(Crypto.decrypt(String(bytes), Crypto.scratchC.toString()))
            modified = true
            withContext(Dispatchers.Main) {
                app.game.SaveBytesTask(localFile, bytes, lastModified, context, fileName).run()
            }
        }

        // The level list is reloaded only once, after all files, and only if some file was deleted
        // or saved.
        if (modified) {
            withContext(Dispatchers.Main) { ClearCacheJob(appContext, remoteFiles, rootDir).run() }
        }
    }

    /**
     * Compares canonical paths, with a trailing separator on the base, so a sibling such as
     * /data/levels10 does not count as inside /data/levels1.
     */
    private fun isWithinRoot(file: File): Boolean {
        val basePath = rootDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }
}

private val GameContext.androidContext get() = activity

// The sync's main-thread steps, under the names of the coroutine bodies that held them.
private class FileDeleter(private val file: File) {
    fun run() = file.delete()
}

/** Writes the level, stamps its time and drops its thumbnail (failures there ignored). */
private class SaveBytesTask(
    private val file: File, private val bytes: ByteArray, private val lastModified: Long,
    private val storage: GameContext, private val fileName: String
) {
    fun run() {
        file.writeBytes(bytes)
        // Stamping the server's Last-Modified time lets the next sync's second-precision
        // comparison skip this unchanged file.
        file.setLastModified(lastModified)
        runCatching { storage.getThumbFile(fileName).delete() }
    }
}

/** Reloads the level list; if that fails, empties rootDir and loads once more (a second failure propagates). */
private class ClearCacheJob(private val game: LevelHolder, private val overrideList: List<String>, private val cacheDir: File) {
    fun run() {
        val list = (game as GameContext).worldList
        GameContext.eventLogger.logEventWithArgs("level_override_loaded", "p0" to overrideList.size.toString())
        // A failed first load is logged, every file in the cache folder is deleted, and loading is
        // tried again. The state update and thumbnail prefetch follow either path.
        runCatching { list.loadLevels(false) }.exceptionOrNull()?.let { error ->
            Logger("SOLDERIO").logError(error.message, error)
            GameContext.eventLogger.logEvent("level_override_loaded_er")
            cacheDir.listFiles()?.forEach { it.delete() }
            list.loadLevels(false)
        }
        list.updateLevelStates()
        ThumbnailLoader.prefetchThumbnails(list)
    }
}
