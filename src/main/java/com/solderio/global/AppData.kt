/*
 * Exposes the app's saved settings and progress as typed properties, each delegated to a
 * SharedData (BoundDataSource) instance that receives this AppData; sharedPreferences is internal,
 * so code elsewhere in the module can reach it. Per-level values live on LevelContext, made by
 * forLevel, whose delegates receive the context and can build level-qualified keys with fieldName.
 * saveState copies the level list scroll position and the loaded level name from the LevelHolder,
 * which must be a MainGameActivityHelper. Online config values come from a string map through
 * helpers that return null when a value is absent.
 */
package com.solderio.global

import android.annotation.SuppressLint
import android.content.SharedPreferences
import app.game.MainGameActivityHelper as GameApp
import com.solderio.global.BoundDataSource as SharedData
import kotlin.reflect.KProperty

/**
 * Work with app persistent data.
 */
class AppData(internal val sharedPreferences: SharedPreferences, private val app: LevelHolder) {

    var isPromptHelp: Boolean? by SharedData(this)

    var curLevel: String? by SharedData(this)

    /**
     * Amount of points the user has.
     */
    var points: Int by SharedData(this)

    var isStarted: Boolean by SharedData(this)

    /**
     * Scroll position of levels.
     */
    var levelsYPos: Float by SharedData(this)

    var versionCode: Long? by SharedData(this)

    var isLevelsReshuffl: Boolean? by SharedData(this)

    var isRateOpened: Boolean by SharedData(this)

    var isDisabledSound: Boolean by SharedData(this)

    var sensorVertAvg: Float by SharedData(this)

    var sensorHorAvg: Float by SharedData(this)

    var sensorMaxAccel: Float? by SharedData(this)

    var sensorVertSign: Float? by SharedData(this)

    var sensorHorSign: Float? by SharedData(this)

    var globalRank: Int? by SharedData(this)

    var isConsentGiven: Boolean by SharedData(this)

    var timeMsInAppSinceLastAd: Long by SharedData(this)

    var isDisabledAds: Boolean by SharedData(this)

    var isOpenListWhenStartGame: Boolean by SharedData(this)

    var isMusicEnabled: Boolean by SharedData(this)

    var isDisabledFailureMsg: Boolean by SharedData(this)

    var isDisabledSimulInHelp: Boolean by SharedData(this)

    var isDisabledImages: Boolean by SharedData(this)

    var isDisabledTryAnother: Boolean by SharedData(this)

    var isOldDesign: Boolean by SharedData(this)

    var isOldListBg: Boolean by SharedData(this)

    var isListScrolledDown: Boolean by SharedData(this)

    var randomSeed: Long? by SharedData(this)

    var rateNotShownCount: Int by SharedData(this)

    var rateLaterPressCount: Int by SharedData(this)

    /**
     * Time stamp when the client has read the data from remote storage for the last time.
     */
    var lastReadDriveTs: Long by SharedData(this)

    var lastWriteDriveTs: Long by SharedData(this)

    var lastWriteDrivePoints: Int by SharedData(this)

    var userState: String? by SharedData(this)

    var isShakerEnabled: Boolean by SharedData(this)

    var isSensorUsed: Boolean by SharedData(this)

    var isAllCompleteMsg: Boolean by SharedData(this)

    /**
     * Backs the lookup helpers below, which return null when this map is null or lacks the key.
     * onlineConfigFlag gives true only for "true" in any letter case, so "yes" gives false.
     * onlineConfigInt gives null for text like "30s" or for a number outside the Int range.
     */
    var onlineConfig: Map<String, String>? by SharedData(this)

    var userMsgIsShownMap: Map<String, String>? by SharedData(this)

    var levelAwardCoef: Float? by SharedData(this)

    var levelAwardExpCoef: Float? by SharedData(this)

    var lastRankingPointsWritten: Int by SharedData(this)

    var expLevelsToIncludeInFirstGroup: String? by SharedData(this)

    var likesNum: Int by SharedData(this)

    var breakJointsMsgCnt: Int by SharedData(this)

    var dislikesNum: Int by SharedData(this)

    var isImagesHelpMsgShown: Boolean by SharedData(this)

    var isShakePresented: Boolean by SharedData(this)

    var pngDefault: Boolean by SharedData(this)

    /**
     * Returns the raw String, not a number, so callers must parse it themselves.
     */
    fun adsIntervalMin() =
        onlineConfig?.get("adsIntervalMin")

    fun adsWhenHint(): String? =
        onlineConfig?.get("adsWhenHint")

    /**
     * Builds a new LevelContext on every call and keeps no cache of earlier contexts.
     */
    fun forLevel(levelName: String) =
        LevelContext(levelName)

    /**
     * The cast of app to GameApp throws ClassCastException when the LevelHolder is some other
     * type. After the cast, app is smart-cast, so the next line can read the helper's members
     * without casting again.
     */
    @SuppressLint("ApplySharedPref")
    fun saveState(isCommitImmid: Boolean) {
        levelsYPos = (app as GameApp).worldList.levelsYPos
        // Stores null while no level is loaded, so a stored name always refers to a level that was
        // loaded when the state was saved.
        curLevel = if (app.isLevelUnloaded) null else app.gameStore.loadedLevelName
    }

    /**
     * Get value of the online config property.
     */
    fun onlineConfig(prop: String): String? =
        onlineConfig?.get(prop)

    /**
     * Get value of the online config property as a flag.
     */
    fun onlineConfigFlag(prop: String): Boolean? =
        onlineConfig?.get(prop)?.toBoolean()

    /**
     * Get value of the online config property as a number.
     */
    fun onlineConfigInt(prop: String): Int? =
        onlineConfig?.get(prop)?.toIntOrNull()

    /**
     * As an inner class, each context stays tied to the AppData that created it, which appData
     * returns. Its delegates get the context itself, so levelName is available to them.
     */
    inner class LevelContext(val levelName: String) {
        val appData: AppData get() = this@AppData
        // With levelName "L5", fieldName below gives "attemptsNum_L5" for this property. The same
        // property name on two levels therefore yields two distinct keys.
        var attemptsNum: Int by FieldNameResolver(this)
        var timeSpentSec: Int by FieldNameResolver(this)
        var timeSpentLastUpdateTs: Long by FieldNameResolver(this)
        var lastAttemptsNumInStat: Int? by FieldNameResolver(this)
        var numCompleWhenLastUpdate: Int? by FieldNameResolver(this)
        var numHintsUsed: Int by FieldNameResolver(this)
        var isPassed: Boolean by FieldNameResolver(this)
        var isPassedWithSensor: Boolean by FieldNameResolver(this)
        var isPassedWithGestures: Boolean by FieldNameResolver(this)
        var savedLevel: String? by FieldNameResolver(this)
        var isChangedInNewVersion: Boolean by FieldNameResolver(this)
        var attemptsRank: Int? by FieldNameResolver(this)

        /**
         * Key of the property for this level.
         */
        fun fieldName(property: KProperty<*>) = property.name + "_" + levelName
    }
}
