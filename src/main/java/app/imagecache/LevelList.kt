/*
 * Builds and keeps the ordered list of level cells for a level-selection screen. It reads level
 * metadata from the bundled "meta" asset and from encrypted files in a downloaded directory,
 * merges the two, moves a few levels into other groups with a seeded random, and sorts the result
 * by group. After each load it posts CacheClearTask to the main thread. updateLevelStates then
 * recomputes lock flags, ranks and the total score, and queues image loads. The reward methods
 * derive points from group sizes through sumScoresUpTo and computeLevelShare, and nearly every
 * accessor goes through getLevels, which loads the list if it is still null.
 */
package app.imagecache

import android.graphics.Bitmap
import app.game.Crypto
import app.game.LevelHelper
import app.game.Logger
import app.game.NamedThreadFactory
import app.game.AppInstallUtils
import app.hint.AnimatedItem
import app.hint.BatchAction
import app.hint.CanvasDrawable
import app.hint.ButtonWidget
import app.hint.LevelButton
import app.hint.MenuUtils
import app.game.MainGameActivityHelper
import app.game.SoundManager
import app.runtime.TaskHolder
import app.imagecache.AnimationSpec as DrawOrderUtils
import app.imagecache.CacheHolder as DrawCache
import app.imagecache.DiskImageCache as Composite
import app.imagecache.LevelGestureListener as Simulator
import com.solderio.global.AppData
import app.util.SupportUtils
import com.solderio.LevelInfo
import com.solderio.LevelInfoWithName
import com.solderio.LevelLoader
import com.solderio.LevelSerializer
import com.solderio.R
import com.solderio.global.IconResource
import com.solderio.global.LevelSession
import com.solderio.global.WallBitmap
import com.solderio.global.LevelProgress.currentLevelState
import com.solderio.global.GameUtils.getString as getString2
import com.solderio.global.LevelProgress
import com.solderio.global.GameUtils
import com.solderio.global.LevelProgress.scheduleDelayed
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

class LevelList(
    val fileNames: List<String>,
    @JvmField
    val context: LevelSession,
) {
    val logger = Logger("SOLDERIO:${LevelList::class.java.simpleName}")

    @JvmField
    var sessionStartMillis: Long? = null
    @JvmField
    var selectedIndex: Int? = null
    @JvmField
    var backgroundBitmap: Bitmap? = null
    @JvmField
    var lastUpdate: Long = 0L
    var isPaused: Boolean = false

    @JvmField
    var levelState: DrawCache? = null
    /**
     * Memo for getVisibleLevels. updateLevelStates clears it so that changes to shakeOnly or to
     * lock flags show up on the next read.
     */
    @JvmField
    var visibleLevelsCache: List<Composite>? = null

    @JvmField
    var totalScore = 0
    /**
     * Compared in hasLevelCountChanged with the number of open levels. Null or 1 turns the
     * comparison off, and it is reset to null once the new-level notice is queued.
     */
    var lastLevelCount: Int? = null
    /**
     * When true, getVisibleLevels returns every level; otherwise it drops the one-scale ones.
     */
    var shakeOnly: Boolean = false

    /**
     * Null until the first load. It is written by loadLevels, which can run on the scheduler
     * thread, and read from other threads through getLevels.
     */
    @Volatile
    @JvmField
    var levels: ArrayList<Composite>? = null

    @JvmField
    var levelsYPos: Float
    @JvmField
    var scrollYPos: Float
    var listScrolledDown: Boolean
    @JvmField
    val animators: List<AnimatedItem>
    @JvmField
    val brickSprite: WallBitmap?
    @JvmField
    val overlayBitmap: Bitmap?
    val scheduler: ScheduledExecutorService

    @JvmField
    val progressListener: Simulator
    var awardMultiplier: Float
    val imagesDisabled: Boolean
    /**
     * Widgets queued for display. resetLevelSession appends the new-level notice, and the delayed
     * startup task empties the list.
     */
    @JvmField
    var pendingLevels: List<ButtonWidget> = emptyList()

    /**
     * The seed is fixed here, before the delayed load runs, so every load that sees the same seed
     * builds the same shuffle and the same promotions.
     */
    init {
        val host = context.host

        levelsYPos = host.appData.levelsYPos
        scrollYPos = levelsYPos
        listScrolledDown = host.appData.isListScrolledDown

        val iconType = if (MenuUtils.isFlagSet()) IconResource.LEVEL_BUTTON_ALT else IconResource.LEVEL_BUTTON
        animators = listOf(
            LevelButton(context, 0.954f, 0.04f, iconType, false),
            DrawOrderUtils(context),
        )

        brickSprite = host.resources.resolveIcon("brick")
        overlayBitmap = host.loadBitmap(IconResource.LEVEL_LIST_OVERLAY, false)

        // A single thread, so the startup load and any later scheduled work never run at the same
        // time.
        scheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(1))
        progressListener = Simulator(this)

        awardMultiplier = computeAwardCoef()
        imagesDisabled = host.appData.isDisabledImages

        if (host.appData.randomSeed == null) {
            host.appData.randomSeed = System.currentTimeMillis()
        }

        // Fires 2000 ms after construction. It fills levels through getLevels off the constructing
        // thread, then clears pendingLevels.
        val action = Runnable {
            getLevels()
            pendingLevels = emptyList()
        }
        scheduler.schedule(action, 2000, TimeUnit.MILLISECONDS)
    }

    // Skips loading when levels are already present and force is set
    fun loadLevels(force: Boolean) {
        val existingLevels = levels
        if (existingLevels != null && force) return

        val metaFileName = fileNames.find { it == "meta" }
        val json = Json { ignoreUnknownKeys = true }
        val metaList = json.decodeFromString(string =
            context.host.readAsset(metaFileName),
            deserializer = JsonArray.serializer())
        // Keeps only entries whose name parses as an integer after "lev" and ".ps" are removed.
        // For example, "lev12.ps" is kept and "bonus.ps" is dropped; the number itself is used
        // only for this check.
        val levelsFromMeta = metaList
            .map { json.decodeFromJsonElement(LevelInfoWithName.serializer(), it) }
            .mapNotNull {
                val levelNumber = it.name.replace("lev", "").replace(".ps", "").toIntOrNull()
                if (levelNumber != null) {
                    val data = it.levelInfo
                    NamedLevelInfo(it.name, LevelWithJson(data))
                } else null
            }

        // Each downloaded file is decrypted and decoded. When levelInfo is absent, a LevelInfo is
        // built from targetArea. The result is null when listFiles returns null.
        val globalDir = context.host.loadedLevelsDir
        val loadedGlobalLevels = globalDir.listFiles()?.map {
            val name = it.name
            val levelData = LevelLoader.json.decodeFromString(string =
                Crypto.decrypt(it.readText(),
                    Crypto.scratchC.toString()),
                deserializer = LevelSerializer.LevelSer.serializer())
            val levelDataWithName = levelData.levelInfo
                ?: LevelInfo(levelData.targetArea)
            NamedLevelInfo(name, LevelWithJson(levelDataWithName))
        }
        if (!loadedGlobalLevels.isNullOrEmpty()) {
        }
        // Downloaded levels with no bundled counterpart; they are appended after the bundled ones.
        val filteredLevels =
            loadedGlobalLevels?.filter { loaded -> levelsFromMeta.firstOrNull { it.name == loaded.name } == null } ?: emptyList()

        // A downloaded level with a bundled name replaces that entry in place. The filter then
        // keeps visible levels and any level the player has touched: one with a saved game, an
        // attempt, or that is currently loaded.
        val mixedLevels = levelsFromMeta.map { embeddedLevel ->
            loadedGlobalLevels?.find { it.name == embeddedLevel.name } ?: embeddedLevel
        }
            .let { levels -> (levels + filteredLevels) }
            .filter {
                it.levWithJson.levelInfo.isVisible
                        || context.host.appData.forLevel(it.name).let { levelData ->
                    levelData.savedLevel != null
                            || levelData.attemptsNum > 0
                            || it.name == currentLevelState()?.loadedLevelName
                }
            }

        val levelRng = Random(
            context.host.appData.randomSeed ?: 0L)

        val remainingSlots = 30
        // Needs at least one level to survive the filter, because maxOf throws on an empty list.
        val highestGroup = mixedLevels.maxOf { it.levWithJson.levelInfo.groupIdx }
        // The range 0..30 makes 31 draws with replacement. A draw is kept only if its group lies
        // in 4 up to highestGroup (exclusive) and it is unit-scale, and distinctBy keeps the first
        // one per group. With highestGroup 7, at most three levels survive, one each from groups
        // 4, 5 and 6.
        val randomLevels = (0..remainingSlots).mapNotNull {
            mixedLevels.random(levelRng)
                .takeIf { it.levWithJson.levelInfo.groupIdx in 4..<highestGroup }
                ?.takeIf { !SupportUtils.isOneScaleLevel(it.levWithJson.levelInfo) }
        }.distinctBy { it.levWithJson.levelInfo.groupIdx }

        val cooldownLevels = randomLevels.toList()

        // Reads a comma-separated config list and drops entries that do not parse. The built-in
        // list applies only when the config is null; an empty parse leaves nothing to promote.
        val staticLevels = context.host.appData.expLevelsToIncludeInFirstGroup
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?: listOf(5, 27, 68, 33, 65, 6, 86, 62, 8)

        // One number is picked, for example 27 becomes "lev27.ps". It is promoted only if that
        // level exists, sits above group 1 and was not already picked for cooldown.
        val promotedLevel = staticLevels
            .map { "lev${it}.ps" }
            .randomOrNull(levelRng)
            ?.let { levelName ->
                mixedLevels.find { it.name == levelName }
                    ?.takeIf { it.levWithJson.levelInfo.groupIdx > 1 }
                    ?.takeIf { it !in cooldownLevels }
            }

        // Cooldown levels drop two groups (5 becomes 3) and their award is multiplied by 1.4, with
        // a null award counted as 1, so it becomes 1.4. The promoted level moves to group 1 with
        // award 1.3. Every other level keeps its original instance.
        val reassignedLevels = mixedLevels.map {
            val levelInfo = it.levWithJson.levelInfo
            val newLevel = when {
                it in cooldownLevels -> levelInfo.copy(
                    groupIdx = levelInfo.groupIdx - 2,
                    award = (levelInfo.award ?: 1f) * 1.4f)
                promotedLevel == it -> levelInfo.copy(groupIdx = 1, award = 1.3f)
                else -> return@map it
            }
            NamedLevelInfo(it.name, LevelWithJson(newLevel))
        }

        val levelsByGroup = reassignedLevels.groupBy { it.levWithJson.levelInfo.groupIdx }

        // Each group gets a fresh Random built from the same seed. Stable sorting then orders the
        // group by award, highest first, with ties left in shuffled order. Null awards sort last.
        val shuffledLevelsByGroup = levelsByGroup.mapValues { (_, group) ->
            val rng = Random(
                context.host.appData.randomSeed ?: 0L)
            val myGroup = group.shuffled(rng)
            val h1comparator: Comparator<NamedLevelInfo> =
                compareByDescending { it.levWithJson.levelInfo.award }
            val h2comparator: Comparator<NamedLevelInfo> =
                compareByDescending { it.levWithJson.levelInfo.groupIdx }
            myGroup.sortedWith(h1comparator).sortedWith(h2comparator) // sorting is guaranteed to be stable
        }

        // Highest group first. The position in this list becomes the cell's index, so the levels
        // of the top group get indices 0, 1, and so on.
        val loadedLevels = shuffledLevelsByGroup.values.flatten()
            .sortedWith(compareByDescending { it.levWithJson.levelInfo.groupIdx })
            .mapIndexedTo(ArrayList()) { index, (name, levelInfoWithJson) ->
                val savedLevel = context.host.appData.forLevel(name)

                val data = levelInfoWithJson.levelInfo

                // Disabling images skips only the level's own images; textures and the background
                // are still queued.
                val imagesToLoad = if (imagesDisabled) listOf()
                else data.images.map { it.name }

                val texturesFromIndices = data.textures.map {
                    it.split(":").first()
                }

                // The background is listed only if it is not already among the loaded images. Like
                // textures, it is cut at the first ':'.
                val bgName = data.backgroundId?.takeIf { !context.host.resources.loadedImages.containsKey(it) }
                    ?.split(":")?.first()

                val imagesFromBackgrounds = listOf(bgName).mapNotNull { it }

                val allImages = imagesToLoad + (texturesFromIndices + imagesFromBackgrounds)
                val imagesSorted = allImages.toList()

                val meta = LevelMeta(
                    award = data.award,
                    shakingAwardFrac = data.sensorAwardFrac,
                    groupIdx = data.groupIdx,
                    repeatedAward = data.repeatedAward,
                    imagesToLoad = imagesSorted,
                )

                Composite(index,
                    name,
                    meta,
                    savedLevel.isPassed,
                    savedLevel.hasSpecialPass)
            }

        if (force) {
            val existingLevels1 = levels
            if (existingLevels1 != null) {
                logger.logError("double reading level", Exception())
            }
        }

        // The volatile write publishes the finished list to other threads in one step.
        levels = loadedLevels

        // Lock and score state is recomputed on the main thread after every load.
        // CacheClearTask 0 also drops the visible list and fetches the global rank.
        context.host.postOnMain(CacheClearTask(this, 0))
    }

    fun updateLevelStates() {
        val levelsByGroup = countLevelsByGroup()
        getLevels().forEach {
            val levelData = context.host.appData.forLevel(it.levelName)

            // A level is locked only if it has no saved game, no attempts, is not passed, and the
            // points needed to reach its group exceed the player's points.
            val isLocked = (levelData.savedLevel == null)
                && (levelData.attemptsNum == 0)
                && !it.isPassed
                && sumScoresUpTo(it.meta.groupIdx, levelsByGroup) > context.points

            it.isLocked = isLocked
            it.attemptsRank = levelData.attemptsRank
        }

        // && binds before ||, so this is true when the shaker is enabled, or when the locale is
        // supported and the passed count exceeds the config value (default 5).
        this.shakeOnly = this.context.host.appData.isShakerEnabled
            || context.host.isLocaleSupported()
            && countFlaggedLevels() > (context.host.appData.onlineConfigInt("numComlShowShakeOnly") ?: 5)

        // Rank 1 earns the full share, rank 2 earns 60% and rank 3 earns 30%, each truncated. A
        // share of 10 gives 10, 6 or 3.
        this.totalScore = getLevels().sumOf {
            val rank = it.attemptsRank

            when {
                rank == 1 -> computeLevelShare(it, levelsByGroup)
                rank == 2 -> (computeLevelShare(it, levelsByGroup) * .6).toInt()
                rank == 3 -> (computeLevelShare(it, levelsByGroup) * .3).toInt()
                else -> 0
            }
        }

        visibleLevelsCache = null

        // Takes open, unpassed levels with no saved game and pairs each with its image names. It
        // then groups the pairs by image, so each image gets one BatchAction that lists every
        // level needing it.
        val tasks = getLevels()
            .filter { !it.isLocked && !it.isPassed && context.host.appData.forLevel(it.levelName).savedLevel == null }
            .flatMap { level -> level.meta.imagesToLoad.map { level to it } }
            .groupBy { it.second }
            .map { it.key to BatchAction(it.value, 1) }

        for (task in tasks) {
            context.host.addImageTask(task.first, task.second)
        }
    }

    /**
     * Matches by name within the visible list and throws with the level name if the level is not
     * there.
     */
    fun indexOfLevel(level: Composite): Int {
        return getVisibleLevels().indexOfFirst { it.levelName == level.levelName }
            .takeIf { it != -1 }
            ?: throw IllegalArgumentException(level.levelName)
    }

    fun getVisibleLevels(): List<Composite> {
        return visibleLevelsCache ?: (if (shakeOnly) this.getLevels()
        else this.getLevels().filterTo(mutableListOf()) { !SupportUtils.isOneScale(it.meta) })
            .also { visibleLevelsCache = it }
    }

    fun computeReward(level: Composite): Int {
        // A one-scale level pays the sensor reward once it has been passed in both modes or in the
        // mode now in use. Otherwise it pays the full share, raised by 1.5 and rounded up when the
        // sensor is in use.
        return if (SupportUtils.isOneScale(level.meta)) {
            val savedLevel = context.host.appData.forLevel(level.levelName)
            when {
                savedLevel.isPassedWithGestures && savedLevel.isPassedWithSensor -> computeSensorReward(level)
                savedLevel.isPassedWithGestures && !context.host.appData.isSensorUsed -> computeSensorReward(level)
                savedLevel.isPassedWithSensor && context.host.appData.isSensorUsed -> computeSensorReward(level)
                context.host.appData.isSensorUsed -> ceil(
                    computeLevelShare(level, countLevelsByGroup()) * 1.5f)
                    .toInt()
                else -> computeLevelShare(level, countLevelsByGroup())
            }
        } else when {
            // A passed level pays nothing again. A special pass pays the share minus
            // computePenalty.
            level.isPassed -> 0
            level.hasSpecialPass -> computeLevelShare(level, countLevelsByGroup()) - computePenalty(level)
            else -> computeLevelShare(level, countLevelsByGroup())
        }
    }

    /**
     * A share of 10 with the default fraction .3 gives ceil(3.0) = 3.
     */
    fun computePenalty(level: Composite): Int =
        ceil(computeLevelShare(level, countLevelsByGroup()) * (level.meta.sensorAwardFrac ?: .3f))
            .toInt()

    /**
     * Leaves the list and starts play: it clears the overlay and popup, books the time spent,
     * stamps the session start and resets the game.
     */
    fun startLevel(animation: Boolean) {
        if (!hasLevelCountChanged(this)) {
            invalidateCurrentLevel(this)
        }

        context.apply {
            setOverlay(null)
            setPopup(null)

            host.activityHelper.prepareForLevel()
            LevelHelper.checkLastAttempts(context)

            host.accumulateTimeSpent()
            sessionStartMillis = System.currentTimeMillis()
            host.worldManager.isLevelActive = true
            host.resetGame(false)
            LevelHelper.loadRanking()
        }

        // With animation, the return to the list waits 800 ms.
        if (animation) {
            scheduleDelayed(800L) {
                resetLevelSession(this)
            }
        } else {
            resetLevelSession(this)
        }
    }

    /**
     * For a share of 10, repeatedAward 0.5 and the sensor in use: 5 × 1.5 = 7.5, rounded up to 8.
     */
    fun computeSensorReward(level: Composite) =
        (computeLevelShare(level, countLevelsByGroup()) * level.meta.repeatedAward)
            .let { if (context.host.appData.isSensorUsed) (it * 1.5f) else it }
            .let { ceil(it).toInt() }

    companion object {
        @JvmStatic
        fun sumScoresUpTo(i: Int, byGroup: LinkedHashMap<Int, Float>) =
            (0..<i).sumOf { (byGroup[it]!! * 1.5f.pow(it) * 3).toInt() }

        @JvmStatic
        fun invalidateCurrentLevel(levelList: LevelList) {
            levelList.getLevels().find { it.levelName == levelList.context.loadedLevelName }?.invalidate()
        }

        @JvmStatic
        fun resetLevelSession(levelList: LevelList) {
            levelList.apply {
                context.host.isShowingLevelList = true
                context.host.appData.curLevel = null

                updateLevelStates()
                ThumbnailLoader.prefetchThumbnails(levelList)

                context.host.worldManager.isLevelActive = false
                sessionStartMillis = null

                if (hasLevelCountChanged(levelList)) {
                    lastLevelCount = null
                    pendingLevels = pendingLevels +
                        ButtonWidget(context,
                            getString2(R.string.comlNewLevelAwaits))
                    scheduleDelayed(2000L) { CacheClearTask(levelList, 3).invoke() }
                }
            }
        }

        /**
         * True only when the locale is supported, lastLevelCount is set and not 1, and the number
         * of open levels differs from it.
         */
        private fun hasLevelCountChanged(levelList: LevelList): Boolean {
            return levelList.context.host.isLocaleSupported()
                && levelList.lastLevelCount?.takeIf { it != 1 }?.let { lastLevelCount ->
                    levelList.getLevels().count { !it.isLocked } != lastLevelCount
                } == true
        }
    }

    /**
     * Triggers a load only while levels is null, because loadLevels returns early once the list
     * exists.
     */
    fun getLevels() = run { loadLevels(true); levels!! }

    /**
     * Splits the points between this group and the next among the group's members, then scales by
     * the multiplier and the award and rounds up. With {0:4, 1:2}, group 1, a null award and
     * multiplier 1.5: 1.5 × (21 − 12) / 2 = 6.75, which gives 7.
     */
    fun computeLevelShare(level: Composite, byGroup: LinkedHashMap<Int, Float>): Int {
        val baseScore = sumScoresUpTo(level.meta.groupIdx, byGroup)
        val nextScore = sumScoresUpTo(level.meta.groupIdx + 1, byGroup)
        val denom = getLevels().count {
            it.meta.groupIdx == level.meta.groupIdx
        }
        return ceil(awardMultiplier * (nextScore - baseScore) /
            denom *
            (level.meta.award ?: 1f))
            .toInt()
    }

    /**
     * Both config values are optional; with neither set the result is 1.5 × 1 = 1.5.
     */
    fun computeAwardCoef() =
        (context.host.appData.levelAwardCoef ?: 1.5f) *
            (context.host.appData.levelAwardExpCoef ?: 1f)

    fun findLevelByName(name: String) =
        getLevels().find { it.levelName == name } ?: throw IllegalStateException(name)

    /**
     * Counts levels per group as floats, keyed by group index, which is the shape sumScoresUpTo
     * and computeLevelShare expect.
     */
    fun countLevelsByGroup() =
        getLevels().groupingBy { it.meta.groupIdx }
            .foldTo(LinkedHashMap<Int, Float>(), 0f) { acc, _ -> acc + 1 }

    /**
     * Throws if no level has this name.
     */
    fun getLevelScore(name: String) =
        computeLevelShare(getLevels().find { it.levelName == name }!!, countLevelsByGroup())

    /**
     * Passed levels; updateLevelStates compares this count with the shake-only threshold.
     */
    fun countFlaggedLevels() = getLevels().count { it.isPassed }

    /**
     * The open levels. Counted as a level opens, so that coming back to the list can tell whether
     * new ones opened meanwhile (the "new level awaits" notice).
     */
    fun countOpenLevels() = getLevels().count { !it.isLocked }

    /**
     * Three columns: column i % 3, shifted in by 20% of a column. With width 300 and i = 4: 100 ×
     * 1 + 20 = 120.
     */
    fun computeSlotX(i: Int) =
        context.width / 3 * (i % 3) +
            context.width / 3 * 0.2f

    /**
     * Row i / 3, shifted down by 20% of a row plus 4% of the height. With height 900 and i = 4:
     * 300 + 60 + 36 = 396.
     */
    fun computeSlotY(i: Int) =
        context.height / 3 * (i / 3) +
            context.height / 3 * 0.2f +
            0.04f * context.height
}

// The level cell's and the session's members under the names this file uses.
private val Composite.levelName get() = key
private val Composite.meta get() = source
private val Composite.isPassed get() = isFresh
private val Composite.hasSpecialPass get() = allowDisk
private val LevelMeta.sensorAwardFrac get() = shakingAwardFrac
/**
 * The lock flag is stored in the cell's isValid field.
 */
private var Composite.isLocked
    get() = isValid
    set(value) { isValid = value }
private var Composite.attemptsRank
    get() = version
    set(value) { version = value }
private val AppData.LevelContext.hasSpecialPass get() = LevelProgress.hasSpecialPass(this)
private val MainGameActivityHelper.resources: TaskHolder get() = textResolver
/**
 * The map lookup in loadLevels relies on secondary being a Map, since this is an unchecked cast.
 */
private val TaskHolder.loadedImages get() = secondary as Map<*, *>
private var MainGameActivityHelper.isShowingLevelList
    get() = isTestBuild
    set(value) { isTestBuild = value }
private fun SoundManager.prepareForLevel() = flushPendingSound()
private fun MainGameActivityHelper.accumulateTimeSpent() = AppInstallUtils.accumulateTimeSpent(this)
private fun MainGameActivityHelper.resetGame(keepSensor: Boolean) = GameUtils.resetGame(this, keepSensor)
private fun LevelSession.setOverlay(item: CanvasDrawable?) = setUiControls(item)
private fun LevelSession.setPopup(item: AnimatedItem?) = setHudItems(item)
private val LevelSession.width get() = zoom
private val LevelSession.height get() = baseHeight
/**
 * The negation of isUnitScale, so the random cooldown draw keeps only unit-scale levels.
 */
private fun SupportUtils.isOneScaleLevel(info: LevelInfo) = !isUnitScale(info)
