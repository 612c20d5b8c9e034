/*
 * Keeps the player's progress as a JSON file named config in the Drive app-data folder of the last
 * signed-in Google account. createDriveService builds a client limited to the drive.appdata scope,
 * and syncConfigWithDrive hands it to a DriveSyncTask on a background thread. findConfigFile and
 * downloadConfig locate and read the file, and uploadConfig writes it by update or create. Its
 * Drive calls block, and their results reach the game through postOnMain. The remaining functions
 * show or clear the message panel and the OK button in the level session.
 */
@file:JvmName("DriveSyncKt")

package com.solderio

import app.imagecache.DiskImageCache
import app.game.ActionRunnable
import app.game.ActionTask
import app.game.DebugActionTask
import app.game.DriveFile
import app.game.DriveSyncTask
import app.game.MainGameActivityHelper
import app.game.MultiStepTask
import app.game.RankingRateUtils
import app.game.SceneSelector
import app.game.SignInResultHandler
import app.hint.TimedTextDrawable as BodyRef
import app.hint.AnimatedItem
import app.hint.MenuUtils
import app.hint.TextEffects
import app.result.getOrLog

import com.solderio.global.LevelHolder
import com.solderio.global.LevelProgress
import com.solderio.global.LevelSession
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.Executors

import kotlinx.serialization.json.Json

/**
 * Downloads the file's media into memory and wraps it with its id and its modification time in
 * milliseconds. Any failure inside the block is caught by runCatching and passed to getOrLog. A
 * null or empty body gives null. modifiedTime must have been asked for in the listing's fields, as
 * findConfigFile does. The bytes become text through ByteArrayOutputStream.toString, which uses
 * the platform's default charset.
 */
fun downloadConfig(drive: Drive, file: File): DriveFile? {
    return drive.files()?.get(file.id)?.runCatching {
        ByteArrayOutputStream().apply {
            executeMediaAndDownloadTo(this)
            close()
        }.let {
            DriveFile(file.id, it.toString(), file.modifiedTime.value)
        }
    }?.getOrLog("load config from drive").takeIf { (it?.content?.length ?: 0) > 0 }
}

/**
 * Returns null when no Google account is signed in. Otherwise it returns a Drive client whose
 * credential is that account, limited to the app-data scope. The game must be a
 * MainGameActivityHelper, or the cast throws.
 */
fun createDriveService(game: LevelHolder): Drive? {
    val js = (game as MainGameActivityHelper).activity
    return GoogleSignIn.getLastSignedInAccount(js)?.let { account ->
        val transport = NetHttpTransport.Builder().build()
        val factory = GsonFactory()
        val credential = GoogleAccountCredential.usingOAuth2(js, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"))
        credential.selectedAccount = account.account
        Drive.Builder(transport, factory, credential).setRootUrl(driveRootUrl).build()
    }
}

/**
 * Lists only the app-data space and asks for just id, modifiedTime and name. It returns the first
 * entry named config, or null when there is none. execute() blocks.
 */
fun findConfigFile(drive: Drive): File? {
    val fileList: FileList = drive.files().list()
        .setFields("files(id, modifiedTime, name)")
        .setSpaces("appDataFolder")
        .execute()
    return fileList.files.find { f -> f.name == "config" }
}

/**
 * Makes a new single-thread executor on each call. Calling shutdown right after submit still lets
 * the queued action run, then lets the thread end, so no executor outlives the action.
 */
fun runInBackground(action: () -> Unit) {
    Executors.newSingleThreadExecutor().apply { submit(ActionRunnable(0, action)); shutdown() }
}

/**
 * True only when an account is signed in and its granted scopes include drive.appdata. A missing
 * account or scope set gives null, which == true turns into false.
 */
fun isDriveAccessGranted(game: LevelHolder): Boolean =
    GoogleSignIn.getLastSignedInAccount((game as MainGameActivityHelper).activity)?.grantedScopes?.contains(Scope("https://www.googleapis.com/auth/drive.appdata")) == true

/**
 * Clears the panel and buttons only when the first UI control is a BodyRef, so other overlays stay
 * up.
 */
fun dismissOverlay(game: MainGameActivityHelper) {
    if (game.gameStore!!.uiControls.firstOrNull() is BodyRef) {
        game.gameStore!!.showPanel(null)
        game.gameStore!!.showButtons(null)
    }
}

/**
 * Shows the message only on a live activity with no level selected and nothing on screen (no UI
 * controls, no HUD items), so it never covers another message. The OK button's id 7 has bit 1 set,
 * so it uses 0.7 rather than the 0.0 passed. When asked for, the rating dialog is added to the HUD
 * items after the button.
 */
fun showWelcomeMessage(game: MainGameActivityHelper, message: String, showRating: Boolean) {
    game.takeIf { !it.isDestroyed }
        ?.takeIf { it.worldList!!.selectedIndex == null && it.gameStore!!.uiControls.isEmpty() && it.gameStore!!.hudItems.isEmpty() }
        ?.let {
            val panelLabel = TextEffects.createPanelWithX(it.gameStore!!, message, MenuUtils.createSize(.8), MenuUtils.createSpacing(.5), null, 56)
            it.gameStore!!.showPanel(panelLabel)
            it.gameStore!!.showButtons(LevelSession.createOkButton(0.0f, 7, SignInResultHandler(it, 1), it.gameStore!!))
            if (showRating) {
                it.gameStore?.apply {
                    hudItems += RankingRateUtils.buildRateDialog(this, loadedLevelName == "lev37.ps")
                }
            }
        }
}

/**
 * With isUpload false nothing is sent, and ActionTask is posted at once. Otherwise the progress is
 * encoded and written over fileId when that is known, or created as a new config file in
 * appDataFolder when it is null. The file is then looked up again, so MultiStepTask receives the
 * stored file, or null.
 */
fun uploadConfig(isUpload: Boolean, game: LevelHolder, drive: Drive, callback: (Any?) -> Unit, fileId: String?) {
    if (isUpload) {
        val encodedConfig = Json(builderAction = SceneSelector(2)).encodeToString(
            DriveConfig.serializer(),
            (game as MainGameActivityHelper).appData.run {
                DriveConfig(
                    points = points,
                    levels = game.worldList!!.getLevels().mapNotNull { u ->
                        forLevel(u.id).run {
                            // Keeps only levels with some progress: passed, passed by sensor or
                            // gestures, or with hints used. For example, a level with
                            // isPassedWithSensor true but isPassed false is kept, while an
                            // unplayed level with 0 hints becomes null and mapNotNull drops it.
                            if (isPassed || LevelProgress.hasSpecialPass(this) || numHintsUsed > 0) {
                                LevelConfig(u.id, isPassed, isPassedWithSensor, attemptsNum, isPassedWithGestures, numHintsUsed, attemptsRank)
                            } else {
                                null
                            }
                        }
                    },
                    lastLevelLoaded = game.gameStore?.lazyLayout?.value ?: 0L,
                    isShakerEnabled = isShakerEnabled
                )
            }
        )

        val newFile = File().apply { name = "config"; parents = Collections.singletonList("appDataFolder") }
        val fileContent = ByteArrayContent("application/json", encodedConfig.toByteArray())
        // An update sends empty metadata with the new content. A create takes the name and the
        // appDataFolder parent from newFile and asks back only id and name.
        fileId?.let { id -> drive.files().update(id, File(), fileContent).execute() } ?: drive.files().create(newFile, fileContent).setFields("id,name").execute()

        findConfigFile(drive).let { configFile ->
            game.postOnMain(MultiStepTask(game, configFile, callback, fileId, 1))
        }
    } else {
        (game as MainGameActivityHelper).postOnMain(ActionTask(game, callback, fileId, 1))
    }
}

/**
 * Does nothing when no account is signed in. Otherwise it runs DriveSyncTask on its own background
 * thread, passing the UI flag along.
 */
fun syncConfigWithDrive(game: LevelHolder, UI: Boolean) {
    DebugActionTask(0).let { noOpCallback ->
        SceneSelector(3).let { syncCallback ->
            SceneSelector(3).let { postCallback ->
                createDriveService(game)
                    ?.let { service -> runInBackground(DriveSyncTask(service, game, postCallback, UI, syncCallback, noOpCallback)) }
            }
        }
    }
}

// The session's overlay calls and the level entry's id, as this file names them (file-private).
private fun LevelSession.showPanel(panel: BodyRef?) = setUiControls(panel)
private fun LevelSession.showButtons(button: AnimatedItem?) = setHudItems(button)
// The OK button under a message; id is the compiler's mask of the arguments left at their defaults
// (bit 1: the height, 0.7 of the screen; the text is always "OK").
private fun LevelSession.Companion.createOkButton(height: Float, id: Int, onClick: (Any?) -> Any?, session: LevelSession) =
    MenuUtils.createPlainLabel(if (id and 1 != 0) 0.7f else height, R.string.ok, onClick, session)
private val DiskImageCache.id get() = key
// The encoder's Json, built by the given JsonBuilder block.
private fun Json(builderAction: (Any?) -> Any?) = Json { builderAction(this) }
// The config as this file names its fields: the app version and the shake setting (a Long? here, as
// one function may not repeat the constructor's signature).
private fun DriveConfig(points: Int, levels: List<LevelConfig>, lastLevelLoaded: Long?, isShakerEnabled: Boolean) =
    DriveConfig(points = points, levels = levels, appVersion = lastLevelLoaded ?: 0L, isShakeEnabled = isShakerEnabled)
// Google's Drive server, unless the setting drive.rootUrl (a system property) names another one,
// such as the stand-in server on this machine.
private val driveRootUrl get() = System.getProperty("drive.rootUrl") ?: Drive.DEFAULT_ROOT_URL
