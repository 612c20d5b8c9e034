package com.solderio.global

import android.annotation.SuppressLint
import android.content.SharedPreferences
import app.game.MainGameActivityHelper
import kotlin.reflect.KProperty

/**
 * Work with app persistent data.
 */
class AppData(internal val sharedPreferences: SharedPreferences, private val app: LevelHolder) {

    var isPromptHelp: Boolean? by BoundDataSource(this)

    /**
     * Name of the level loaded at the last saveState, or null if none was loaded then.
     */
    var curLevel: String? by BoundDataSource(this)

    /**
     * Amount of points the user has.
     */
    var points: Int by BoundDataSource(this)

    var isStarted: Boolean by BoundDataSource(this)

    /**
     * Scroll position of levels.
     */
    var levelsYPos: Float by BoundDataSource(this)

    var versionCode: Long? by BoundDataSource(this)

    var isLevelsReshuffl: Boolean? by BoundDataSource(this)

    var isRateOpened: Boolean by BoundDataSource(this)

    var isDisabledSound: Boolean by BoundDataSource(this)

    var sensorVertAvg: Float by BoundDataSource(this)

    var sensorHorAvg: Float by BoundDataSource(this)

    var sensorMaxAccel: Float? by BoundDataSource(this)

    var sensorVertSign: Float? by BoundDataSource(this)

    var sensorHorSign: Float? by BoundDataSource(this)

    var globalRank: Int? by BoundDataSource(this)

    var isConsentGiven: Boolean by BoundDataSource(this)

    var timeMsInAppSinceLastAd: Long by BoundDataSource(this)

    var isDisabledAds: Boolean by BoundDataSource(this)

    var isOpenListWhenStartGame: Boolean by BoundDataSource(this)

    var isMusicEnabled: Boolean by BoundDataSource(this)

    var isDisabledFailureMsg: Boolean by BoundDataSource(this)

    var isDisabledSimulInHelp: Boolean by BoundDataSource(this)

    var isDisabledImages: Boolean by BoundDataSource(this)

    var isDisabledTryAnother: Boolean by BoundDataSource(this)

    var isOldDesign: Boolean by BoundDataSource(this)

    var isOldListBg: Boolean by BoundDataSource(this)

    var isListScrolledDown: Boolean by BoundDataSource(this)

    var randomSeed: Long? by BoundDataSource(this)

    var rateNotShownCount: Int by BoundDataSource(this)

    var rateLaterPressCount: Int by BoundDataSource(this)

    /**
     * Time stamp when the client has read the data from remote storage for the last time.
     */
    var lastReadDriveTs: Long by BoundDataSource(this)

    var lastWriteDriveTs: Long by BoundDataSource(this)

    var lastWriteDrivePoints: Int by BoundDataSource(this)

    var userState: String? by BoundDataSource(this)

    var isShakerEnabled: Boolean by BoundDataSource(this)

    var isSensorUsed: Boolean by BoundDataSource(this)

    var isAllCompleteMsg: Boolean by BoundDataSource(this)

    /**
     * All onlineConfig accessors return null while this map is null.
     */
    var onlineConfig: Map<String, String>? by BoundDataSource(this)

    var userMsgIsShownMap: Map<String, String>? by BoundDataSource(this)

    var levelAwardCoef: Float? by BoundDataSource(this)

    var levelAwardExpCoef: Float? by BoundDataSource(this)

    var lastRankingPointsWritten: Int by BoundDataSource(this)

    var expLevelsToIncludeInFirstGroup: String? by BoundDataSource(this)

    var likesNum: Int by BoundDataSource(this)

    var breakJointsMsgCnt: Int by BoundDataSource(this)

    var dislikesNum: Int by BoundDataSource(this)

    var isImagesHelpMsgShown: Boolean by BoundDataSource(this)

    var isShakePresented: Boolean by BoundDataSource(this)

    var pngDefault: Boolean by BoundDataSource(this)

    /**
     * Raw string or null. Null if the online config is absent or has no such key; it is not parsed
     * to a number here.
     */
    fun adsIntervalMin() =
        onlineConfig?.get("adsIntervalMin")

    fun adsWhenHint(): String? =
        onlineConfig?.get("adsWhenHint")

    /**
     * Builds a new LevelContext on each call. Values live in the per-level keys, so separate
     * contexts for the same name see the same keys.
     */
    fun forLevel(levelName: String) =
        LevelContext(levelName)

    @SuppressLint("ApplySharedPref")
    fun saveState(isCommitImmid: Boolean) {
        // The holder must be a MainGameActivityHelper here; any other LevelHolder makes this cast
        // throw ClassCastException.
        levelsYPos = (app as MainGameActivityHelper).worldList.levelsYPos
        // Null when no level is loaded, so an unloaded level is not remembered as the current one.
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
     * Per-level values. Each property is stored under its own key per level, as built by
     * fieldName: attemptsNum for level "lvl3" gives "attemptsNum_lvl3".
     */
    inner class LevelContext(val levelName: String) {
        val appData: AppData get() = this@AppData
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
