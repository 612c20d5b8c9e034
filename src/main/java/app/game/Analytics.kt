/*
 * Sends named game events to Firebase Analytics and, unless turned off, to Yandex Metrica, and
 * fills event bundles with level, size, hint and sensor figures read from the host activity.
 * logEvent is the one sending path: it prefixes the name on developer devices, runs the caller's
 * filler on a fresh Bundle, then reports. logEventWithArgs and the put and fill helpers only shape
 * what goes in. The level, hint and size helpers read gameStore, and the level helper also reads
 * worldList, so those must be set before these helpers are called.
 */
package app.game

import app.imagecache.DiskImageCache
import com.solderio.global.LevelSession
import android.os.Bundle
import app.result.getOrLog
import app.serial.support.CloseUtils
import app.serial.support.JsonDecoderBase
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica

/**
 * The firebase lazy is resolved only on the first logEvent and must yield a FirebaseAnalytics, or
 * the cast throws.
 */
class Analytics(@JvmField val activity: MainGameActivityHelper, val firebase: Lazy<*>) {
    @JvmField
    var sessionTime: Long = 0

    @JvmOverloads
    fun logEvent(s: String, fillParams: (Bundle) -> Any? = {}) {
        // Developer devices report under a "test_" prefix to both services, so "win" goes out as
        // "test_win".
        val prefix = if (activity.isDeveloperDevice()) "test_" else ""
        val name = "$prefix$s"
        val bundle = Bundle()

        // The filler runs before either report, so whatever it puts into the bundle reaches
        // Firebase; Metrica gets only the name.
        fillParams.invoke(bundle)

        val fa = firebase.value as FirebaseAnalytics
        fa.logEvent(name, bundle)

        // Metrica reporting is on unless the online config turns it off explicitly
        val appData = activity.getAppData()
        // JsonDecoderBase must also be initialized; otherwise Metrica is skipped even though
        // Firebase has already been sent the event.
        if (appData.onlineConfigFlag("metrica") != false && JsonDecoderBase.initialized) {
            // runCatching keeps a Metrica exception from reaching the caller; handleResult then
            // logs it under "metrica".
            val result = runCatching {
                YandexMetrica.reportEvent(name)
            }
            CloseUtils.handleResult(result)
        }
    }

    fun logEventWithArgs(s: String, vararg params: Pair<*, *>) {
        // The pairs and 1 go into ObjectComparator, which is passed on as logEvent's bundle
        // filler.
        val argz = ObjectComparator(params, 1)
        logEvent(s, argz)
    }

    fun putLevelParams(bundle: Bundle) {
        val level = activity.gameStore!!
        val name = level.getLoadedLevelName()
        val worldItem = activity.worldList!!.findLevelByName(name)
        val levIdx = worldItem.index.toString()

        // Index 7 with a level named bridge.ps gives level "07:bridge", levIdx "07" and leveli
        // "bridge"; indexes of 100 or more are not cut.
        bundle.putString("level", levIdx.padStart(2, '0') + ":" + level.getLoadedLevelName().replace(".ps", ""))
        bundle.putString("levIdx", levIdx.padStart(2, '0'))
        bundle.putString("leveli", level.getLoadedLevelName().replace(".ps", ""))
        // Attempts are padded the same way, so 3 becomes "03".
        bundle.putString("attempts", activity.getAppData().forLevel(level.getLoadedLevelName()).attemptsNum.toString().padStart(2, '0'))
    }

    companion object {
        @JvmStatic
        fun formatTwoDecimals(d: Double): String {
            val f = d.toFloat()
            val i = (f * 100).toInt()
            return (i / 100f).toString()
        }

        /** The name the callers use for formatTwoDecimals. */
        @JvmStatic
        fun format(d: Double) = formatTwoDecimals(d)
    }

    fun formatHintsUsed(): String {
        val i = activity.getAppData().forLevel(activity.gameStore!!.getLoadedLevelName()).numHintsUsed
        // The count is returned as plain digits, so 0 gives "0" and 12 gives "12".
        return i.toString().padStart(1, '0')
    }

    fun putSizeParams(bundle: Bundle) {
         val level = activity.gameStore!!
         val width = level.baseWidth.toString()
         bundle.putString("width", width)
         bundle.putString("height", level.baseHeight.toString())
         // The ratio's text keeps only its first four characters, so one printed as 1.7777778 is
         // sent as "1.77".
         bundle.putString("aspectRatio", (level.baseWidth / level.baseHeight).toString().take(4))
    }

    fun putAverageStats(bundle: Bundle) {
        val k = activity.shakeSensorReader
        // Without a sensor reader the bundle is left as it was, so avgH, avgV and max are absent.
        if (k != null) {
            val cache = k.sensorCache
            val avgH = cache.average
            bundle.putString("avgH", avgH.toString())
            val filter = k.filter
            val avgV = filter.average
            bundle.putString("avgV", avgV.toString())
            val max = k.lastValue
            bundle.putString("max", max.toString())
        }
    }

    // The names the callers use for the bundle fillers.
    fun fillBase(bundle: Bundle) = putLevelParams(bundle)
    fun getHints() = formatHintsUsed()
    fun fillStartup(bundle: Bundle) = putSizeParams(bundle)
    fun fillProgress(bundle: Bundle) = putAverageStats(bundle)
}

// Analytics' names for members that stand under other names in the session, the level list and
// the sensor trackers.
private fun LevelSession.getLoadedLevelName() = levelName()
private val LevelSession.baseWidth get() = zoom
private val DiskImageCache.index get() = maxAge
private val SensorTracker.average get() = baseline
/** A failed Metrica call is logged and goes no further. */
private fun CloseUtils.handleResult(result: Result<Unit>) = result.getOrLog("metrica")
