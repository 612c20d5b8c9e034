package app.game

import android.app.ActivityManager
import android.provider.Settings
import android.util.Log
import app.render.Particle
import com.solderio.createDriveService
import com.solderio.findConfigFile
import com.solderio.runInBackground
import com.solderio.global.LevelSession
import com.solderio.global.AppData
import com.solderio.global.LevelProgress.activeGame
import com.solderio.global.LevelProgress.scheduleDelayed
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlin.system.exitProcess

/**
 * Executes debug actions based on a kind code, logs game information, and manages various application states.
 */
class DebugActionTask(val kind: Int) : Function0<Any?> {
    /**
     * This constructor ignores its argument and always builds kind 12.
     */
    constructor(taskViewHolder: MainGameActivityHelper) : this(12)

    @Suppress("DEPRECATION")
    override fun invoke(): Any? {
        // The result type depends on kind: Unit, the device id string, a Boolean for 11 and 14, a
        // Particle (kinds R8 had merged in that build a texture or a serializer are in leftout/).
        return when (kind) {
            0 -> Unit

            1 -> {
                val androidId = Settings.Secure.getString(activeGame.activity.contentResolver, Settings.Secure.ANDROID_ID)
                Log.i("SOLDERIO", "device id $androidId")
                androidId
            }

            2 -> {
                Unit
            }

            3 -> {
                LevelHelper.initialized
                Unit
            }

            4 -> {
                // The first call only enables the shaker. Later calls mark both levels passed and
                // reload the level list so the change shows.
                if (!activeGame.appData.isShakerEnabled) {
                    activeGame.appData.isShakerEnabled = true
                } else {
                    activeGame.appData.forLevel("lev48.ps").run {
                        passedWithGestures = true
                        passed = true
                    }
                    activeGame.appData.forLevel("lev56.ps").run {
                        passedWithGestures = true
                        passed = true
                    }
                    activeGame.worldList.loadLevels(false)
                }
                Unit
            }

            5 -> {
                Logger.enabled = !Logger.enabled
                Unit
            }

            6 -> {
                // exitProcess never returns, so this branch produces no value.
                exitProcess(0)
            }

            // revoke Google access and sign out
            7 -> {
                val valActiveGame = activeGame
                val signInClient = GoogleSignIn.getClient(valActiveGame.activity, GoogleSignInOptions.DEFAULT_SIGN_IN)
                // Both returned Tasks are ignored, so sign-out is requested without waiting for
                // the revoke to finish.
                signInClient.revokeAccess()
                signInClient.signOut()
                Unit
            }

            // clean data
            8 -> {
                activeGame.activity.getSystemService(ActivityManager::class.java)!!.clearApplicationUserData()
                // Clearing user data is followed by kind 6, which ends the process after 500 ms.
                scheduleDelayed(500L, DebugActionTask(6))
                Unit
            }

            9 -> {
                val drive = createDriveService(activeGame)
                if (drive != null) {
                    // Deletes the config file from the app's Drive folder.
                    runInBackground { findConfigFile(drive)?.let { drive.files().delete(it.id).execute() } }
                }
                Unit
            }

            // upload levels in the background and load the test level config
            10 -> {
                val helper = activeGame
                val file = activeGame.loadedLevelsDir
                // The test levels (levels10000) are synced into the downloaded-levels folder on
                // Dispatchers.IO, and the config fetch below does not wait for it.
                CoroutineScope(Dispatchers.IO + scope).launch(block = LevelFileSync(10000, file, helper))
                val loader = activeGame
                val task = FirebaseDatabase.getInstance().getReference("testLevels/config").get()
                task.addOnSuccessListener(SuccessForwarder(ValueCallback(loader, 4), 10))
                Unit
            }

            11 -> !activeGame.appData.isOldDesign

            // SensorController tuning
            12 -> { // rejectSensorTuning
                MainGameActivityHelper.eventLogger.logEvent("sensor_tuning_reject")
                Unit
            }

            13 -> {
                // Every field starts at zero or null.
                val particle = Particle()
                particle.position = 0.0f
                particle.source = null
                particle.velocity = 0.0f
                particle.createdAt = 0L
                particle
            }

            14 -> { !activeGame.appData.isOldListBg }

            15 -> {
                LevelSession.Companion
                Unit
            }

            else -> {
                Unit
            }
        }
    }
}

// DebugActionTask's names for members that stand under other names in AppData and the render
// particle.
private var AppData.LevelContext.passed: Boolean
    get() = isPassed
    set(value) { isPassed = value }
private var AppData.LevelContext.passedWithGestures: Boolean
    get() = isPassedWithGestures
    set(value) { isPassedWithGestures = value }
private var Particle.position: Float
    get() = size
    set(value) { size = value }
private var Particle.source: Long?
    get() = startTime
    set(value) { startTime = value }
private var Particle.velocity: Float
    get() = alpha
    set(value) { alpha = value }
private var Particle.createdAt: Long
    get() = duration
    set(value) { duration = value }
