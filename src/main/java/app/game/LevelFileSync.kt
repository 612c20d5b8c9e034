package app.game

import com.solderio.LevelLoader
import com.solderio.global.LevelHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LevelFileSync(
    private val level: Int,
    private val rootDir: File,
    private val appContext: LevelHolder
) {
    suspend fun sync() {
        val levelFolder = "levels${level}"
        // With no manifest the sync ends here without deleting or saving anything.
        val manifest = fetchWith(storageUrl("$levelFolder/list"), ResponseCharsetReader()) as String?
            ?: return
        val remoteFiles = manifest.split(",").map { it.trim() }

        var modified = false

        // A cached file missing from the manifest is deleted only if it also ships in
        // world-files2.
        rootDir.listFiles()?.forEach { cached ->
            if (remoteFiles.any { it == cached.name }) return@forEach

            val context = appContext as MainGameActivityHelper
            if (context.androidContext.assets.list("world-files2")!!.toSet().contains(cached.name)) {
                MainGameActivityHelper.eventLogger.logEventWithArgs(
                    "level_override_removed",
                    "level" to cached.name
                )
                modified = true
                withContext(Dispatchers.Main) { FileDeleter(cached).run() }
            }
        }

        for (fileName in remoteFiles) {
            val result = fetchWith(storageUrl("$levelFolder/$fileName"), LastModifiedReader()) as Pair<ByteArray?, Long?>?
                ?: continue
            val (bytes, lastModified) = result

            // Without a Last-Modified time there is nothing to compare, so the file is skipped.
            if (lastModified == null) continue

            val localFile = File(rootDir, fileName)
            // Skips names that resolve outside rootDir, such as ones containing "..".
            if (!isWithinRoot(localFile)) continue
            // Modification times are compared at second precision.
            if (localFile.exists() && localFile.lastModified() / 1000 == lastModified / 1000) continue
            if (bytes == null) continue

            val context = appContext as MainGameActivityHelper
            // The level is loaded before saving, so a throw here stops the whole sync before the
            // file is written.
            LevelLoader.loadLevelWithDefaults(Crypto.hound(String(bytes), Crypto.rocket.toString()))
            modified = true
            withContext(Dispatchers.Main) {
                app.game.SaveBytesTask(localFile, bytes, lastModified, context, fileName).run()
            }
        }

        // The cache is cleared once, and only if some file was deleted or saved.
        if (modified) {
            withContext(Dispatchers.Main) { ClearCacheJob(appContext, remoteFiles, rootDir).run() }
        }
    }

    private fun isWithinRoot(file: File): Boolean {
        val basePath = rootDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }
}
