/*
 * Keeps the game's progress in step with a config file stored on Drive, using one task class that
 * runs in one of two phases. Phase 1 runs in the background. It looks up the file and tells the
 * caller whether it was found. Then it either downloads the file, when the file changed after the
 * last read, or uploads the local state. After a download it posts a phase-0 task to the UI
 * thread. Phase 0 merges the decoded config into the local points and per-level state, records the
 * file's timestamp and starts RankSyncTask in the background.
 */
package app.game

import com.solderio.DriveConfig
import com.solderio.downloadConfig
import com.solderio.findConfigFile
import com.solderio.global.LevelHolder
import com.solderio.global.LevelProgress
import com.solderio.runInBackground
import com.solderio.uploadConfig
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import app.game.SceneSelector as JsonOptions
import app.game.MainGameActivityHelper as GameContext
import app.game.DriveFile as DriveContent
import app.game.DispatchAction as UiAction
import com.solderio.LevelConfig
import com.solderio.global.AppData
import com.solderio.global.LevelSession

/**
 * The constructor picks the phase. The fields extra and file hold different kinds of values in
 * each phase, so every read casts them to that phase's type.
 */
class DriveSyncTask : Function0<Unit> {
    val phase: Int
    val app: LevelHolder
    /**
     * In phase 0 this is the downloaded DriveContent; in phase 1 it is the onReady callback, which
     * is passed on to the upload or to phase 0.
     */
    val extra: Any
    /**
     * In phase 0 this is the Drive File that was read; in phase 1 it is onFailure, which is posted
     * to the UI thread when the lookup throws.
     */
    val file: Any
    val overwrite: Boolean
    val drive: Drive
    val callback: Function1<*, *>

    constructor(app: LevelHolder, content: DriveContent, file: File, overwrite: Boolean, drive: Drive, callback: Function1<*, *>) {
        this.phase = 0
        this.app = app
        this.extra = content
        this.file = file
        this.overwrite = overwrite
        this.drive = drive
        this.callback = callback
    }

    /**
     * This phase-1 constructor's callback receives only found or not found, through
     * DriveLookupAction.
     */
    constructor(drive: Drive, app: LevelHolder, callback: Function1<*, *>, overwrite: Boolean, onReady: Function1<*, *>, onFailure: Function0<*>) {
        this.phase = 1
        this.drive = drive
        this.app = app
        this.callback = callback
        this.overwrite = overwrite
        this.extra = onReady
        this.file = onFailure
    }

    override fun invoke() {
        if (phase == 0) {
            val game = app as GameContext
            GameContext.eventLogger.logEvent("config_updated_from_drive")
            val json = SharedUtils.jsonOf(JsonOptions(2))
            val config = json.decode((extra as DriveContent).text, DriveConfig.Companion.serializer())
            val appData = game.getAppData()
            val gameStore = game.gameStore
            // The points are compared before they are merged, because this test needs the old
            // local value. For example, cloud 120 against local 80 marks the messages and leaves
            // 120 points; cloud 50 against local 80 touches neither.
            if (config.points > gameStore.points) {
                // a newer cloud state marks every known user message as already shown
                val existingUserMsgs = gameStore.userMessages.byId.keys.associateWith { "true" }
                appData.setUserMsgIsShownMap(existingUserMsgs)
            }
            val gs = game.gameStore
            gs.setPoints(if (config.points > gs.points) config.points else gs.points)
            // Flags are merged with OR, so a merge can turn the shaker or a level's pass on but
            // never off.
            appData.setShakerEnabled(config.isShakeEnabled || appData.isShakerEnabled())
            config.levels.forEach { levelCfg ->
                val context = appData.forLevel(levelCfg.name)
                context.setPassed(levelCfg.passed || context.isPassed())
                context.setPassedWithSensor(levelCfg.passedWithSensor || context.isPassedWithSensor())
                context.setPassedWithGestures(levelCfg.passedWithGestures || context.isPassedWithGestures())
                val cloudHints = levelCfg.hints
                val localHints = context.getNumHintsUsed()
                // The hint count keeps the larger value: cloud 2 against local 5 stays 5.
                context.setNumHintsUsed(if (cloudHints < localHints) localHints else cloudHints)
                // A null cloud rank keeps the local rank.
                context.setAttemptsRank(levelCfg.attemptsRank ?: context.getAttemptsRank())
                // Unlike the other fields, the attempt count is taken from the cloud as it is,
                // even when it is lower.
                context.setAttemptsNum(levelCfg.attempts)
                // This throws if the world list has no levels loaded.
                val activeLevels = game.worldList.levels!!
                // A cloud level with no matching key in the world list only updates AppData.
                val level = activeLevels.firstOrNull { it.key == levelCfg.name }
                if (level != null) {
                    level.isFresh = context.isPassed()
                    level.allowDisk = LevelProgress.hasSpecialPass(context)
                }
            }
            // Storing the file's modified time makes the next lookup upload instead of downloading
            // the same file again.
            game.getAppData().setLastReadDriveTs((file as File).modifiedTime.value)
            runInBackground(RankSyncTask(file, overwrite, app, drive, callback))
        } else {
            try {
                val newFile = findConfigFile(drive)
                if (newFile != null) {
                    (app as GameContext).runOnUi(DriveLookupAction(0, callback))
                    // The test is strict, so a file whose time equals the stored timestamp is
                    // treated as already read and the local state is uploaded.
                    if (newFile.modifiedTime.value > (app as GameContext).getAppData().lastReadDriveTs) {
                        val file = downloadConfig(drive, newFile)
                        // When the download returns null, neither phase 0 nor an upload follows.
                        if (file != null) {
                            (app as GameContext).runOnUi(DriveSyncTask(app, file, newFile, overwrite, drive, extra as Function1<*, *>))
                        }
                    } else {
                        uploadConfig(overwrite, app as GameContext, drive, extra as Function1<*, *>, newFile.id)
                    }
                } else {
                    (app as GameContext).runOnUi(DriveLookupAction(1, callback))
                    // A null file id is passed because no config file exists yet.
                    uploadConfig(overwrite, app as GameContext, drive, extra as Function1<*, *>, null)
                }
            } catch (e: Exception) {
                (app as GameContext).runOnUi(UiAction(0, app, file as Function0<*>))
                // The exception is rethrown after onFailure is posted, so the background runner
                // still sees the failure.
                throw e
            }
        }
    }
}

// DriveSyncTask's names for members that stand under other names in the hub, DriveFile, AppData
// and LevelConfig.
private object SharedUtils {
    /** The Json that the given JsonBuilder block (SceneSelector kind 2) sets up. */
    fun jsonOf(options: (Any?) -> Any?) = Json { options(this) }
}
/**
 * The arguments are swapped into decodeFromString's order, serializer first.
 */
private fun <T> Json.decode(text: String, serializer: KSerializer<T>) = decodeFromString(serializer, text)
// The callbacks travel as Function1<*, *>; the Drive calls take them as (Any?) -> Unit.
@Suppress("UNCHECKED_CAST")
private fun RankSyncTask(file: Any, overwrite: Boolean, app: LevelHolder, drive: Drive, callback: Function1<*, *>) =
    RankSyncTask(file as File, overwrite, app, drive, callback as (Any?) -> Unit)
@Suppress("UNCHECKED_CAST")
private fun uploadConfig(isUpload: Boolean, game: LevelHolder, drive: Drive, callback: Function1<*, *>, fileId: String?) =
    uploadConfig(isUpload, game, drive, callback as (Any?) -> Unit, fileId)
/**
 * Only the UI-side steps go through here; the Drive calls stay on the background thread.
 */
private fun GameContext.runOnUi(task: () -> Any?) = postOnMain(task)
private val DriveContent.text get() = content
private val LevelConfig.passed get() = isPassed
private val LevelConfig.passedWithSensor get() = isPassedWithSensor
private val LevelConfig.passedWithGestures get() = isPassedWithGestures
private fun AppData.isShakerEnabled() = isShakerEnabled
private fun AppData.setShakerEnabled(value: Boolean) { isShakerEnabled = value }
private fun AppData.setLastReadDriveTs(value: Long) { lastReadDriveTs = value }
private fun AppData.LevelContext.isPassed() = isPassed
private fun AppData.LevelContext.setPassed(value: Boolean) { isPassed = value }
private fun AppData.LevelContext.isPassedWithSensor() = isPassedWithSensor
private fun AppData.LevelContext.setPassedWithSensor(value: Boolean) { isPassedWithSensor = value }
private fun AppData.LevelContext.isPassedWithGestures() = isPassedWithGestures
private fun AppData.LevelContext.setPassedWithGestures(value: Boolean) { isPassedWithGestures = value }
private fun AppData.LevelContext.getNumHintsUsed() = numHintsUsed
private fun AppData.LevelContext.setNumHintsUsed(value: Int) { numHintsUsed = value }
private fun AppData.LevelContext.getAttemptsRank() = attemptsRank
private fun AppData.LevelContext.setAttemptsRank(value: Int?) { attemptsRank = value }
private fun AppData.LevelContext.setAttemptsNum(value: Int) { attemptsNum = value }
/**
 * The map's values are all "true", keyed by the ids taken from the help state's label map.
 */
private fun AppData.setUserMsgIsShownMap(map: Map<String, String>) { userMsgIsShownMap = map }
/** The merged points are the player's points: stored, as every change of them is (updatePoints). */
private fun LevelSession.setPoints(value: Int) = updatePoints(value)

/**
 * Posted on the UI thread once the Drive lookup is done: tells the lookup's callback whether a
 * config file was found there (kind 0) or not (kind 1).
 */
private class DriveLookupAction(val kind: Int, val callback: Function1<*, *>) : () -> Any? {
    // Kind 0 passes true, meaning found; any other kind passes false.
    override fun invoke(): Any? = (callback as (Boolean) -> Any?)(kind == 0)
}
/** The one-time user messages of the session's help state (TutorialStep kind 0), by key. */
private val LevelSession.userMessages get() = progressTracker
/**
 * This cast is unchecked, so a label that is not a map fails only when byId is read.
 */
@Suppress("UNCHECKED_CAST")
private val app.game.TutorialStep.byId get() = label as Map<String, *>
