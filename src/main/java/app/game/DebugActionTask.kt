package app.game

import android.app.ActivityManager
import android.provider.Settings
import android.util.Log
import app.async.Coroutines
import app.async.Dispatch
import app.misc.PaintAction
import app.render.Particle
import app.serial.SealedSerializer
import app.tasks.DriveTask
import app.tasks.LoadedCallback
import app.tasks.SuccessListener
import app.util.Helpers
import app.util2.CoreUtils
import com.solderio.DriveSync
import com.solderio.global.BitmapHelper
import com.solderio.global.LevelSession
import com.solderio.global.Texture
import com.solderio.global.activeGame
import com.solderio.global.scheduleDelayed
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.serialization.KSerializer
import world.ByWidth
import world.ByWidthSerializer
import world.ShapeSpec
import world.Sphere
import world.SphereSerializer
import kotlin.reflect.KClass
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
        // Particle, a Texture, or a serializer.
        return when (kind) {
            0 -> Unit

            1 -> {
                val androidId = Settings.Secure.getString(activeGame.activity.contentResolver, Settings.Secure.ANDROID_ID)
                Log.i("SOLDERIO", "device id $androidId")
                androidId
            }

            2 -> {
                // The value is read and discarded. The access still loads and initializes the
                // owning class.
                Graph.entries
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
                activeGame.activity.getSystemService(ActivityManager::class.java).clearApplicationUserData()
                // Clearing user data is followed by kind 6, which ends the process after 500 ms.
                scheduleDelayed(500L, DebugActionTask(6))
                Unit
            }

            9 -> {
                val drive = DriveSync.driveFor(activeGame)
                if (drive != null) {
                    DriveSync.runInBackground(DriveTask(drive, 3))
                }
                Unit
            }

            // upload levels in the background and load the test level config
            10 -> {
                val helper = activeGame
                val file = activeGame.configFile
                // The upload runs in a scope built from Dispatch.io and LevelUpload.job, and the
                // config fetch below does not wait for it.
                Coroutines.launch(
                    Coroutines.scope(Helpers.combine(Dispatch.io, LevelUpload.job)),
                    LevelUploadTask(10000, file, helper, null)
                )
                val loader = activeGame
                val task = CoreUtils.database().a("testLevels/config").b()
                task.addOnSuccessListener(SuccessListener(LoadedCallback(loader, 4), 10))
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

            16 -> {
                val painter = PaintAction(4)
                val bitmap = BitmapHelper.drawTexture(100.0f, 100.0f, "wall", painter)
                Texture(bitmap, 1.0f)
            }

            else -> {
                // The subclass and serializer arrays pair by index, so Sphere and ByWidth must
                // stay in the same order as their serializers.
                SealedSerializer(
                    ShapeSpec::class,
                    arrayOf<KClass<*>>(Sphere::class, ByWidth::class),
                    arrayOf<KSerializer<*>>(SphereSerializer, ByWidthSerializer),
                    arrayOf<Annotation>()
                )
            }
        }
    }
}
