/*
 * Turns touch gestures on the level list into level selection, scrolling and HUD button presses.
 * onDown marks a level as selected when no HUD items are showing, and otherwise taps the HUD item
 * or animator under the finger. onSingleTapUp confirms the tap only if it lands on that same
 * selected level, and then starts a background thumbnail build that writes into a DrawCache kept
 * in owner.levelState. onFling passes its work to onScroll, which clamps and writes
 * owner.levelsYPos and then starts a thumbnail prefetch.
 */
package app.imagecache

import android.view.MotionEvent
import app.board.GestureHandler
import app.game.MainGameActivityHelper
import app.imagecache.CacheHolder as DrawCache
import app.imagecache.DiskImageCache as Composite
import com.solderio.global.AppData
import app.game.TouchBoundsFunction
import app.game.launchLoop
import app.hint.PressableBase
import com.solderio.global.VPos
import kotlin.math.roundToInt

class LevelGestureListener(private val owner: LevelList) : GestureHandler() {

    /**
     * Clears the pressed state of every HUD item and animator; the cast expects each one to be a
     * PressableBase. selectedIndex is kept while the list is paused, so a tap confirmed in
     * onSingleTapUp, which sets isPaused, keeps its selection.
     */
    override fun handleTouch(event: MotionEvent) {
        val hs = owner.log

        for (btn in owner.context.hudItems + owner.animators) {
            (btn as PressableBase).setPressed(false)
        }
        if (!owner.isPaused) {
            owner.selectedIndex = null
        }
    }

    /**
     * Returns the first visible level whose index and cell pass TouchBoundsFunction for this
     * event, or null; the sequence stops testing at the first match.
     */
    fun findItemAt(event: MotionEvent): Composite? {
        val func = TouchBoundsFunction(1, owner, event)
        return owner.visibleLevels.asSequence().filterIndexed { index, level -> func(index, level) as Boolean }.firstOrNull()
    }

    override fun onDown(event: MotionEvent): Boolean {
        val root = owner.context
        // In test mode, a touch past 95% of both axes moves the list down by one baseHeight, and
        // one within 5% of both axes moves it up. scrollYPos is set to match, so the two positions
        // stay equal.
        if (root.host.testMode) {
            if (event.x > root.zoom * 0.95f) {
                if (event.y > root.baseHeight * 0.95f) {
                    owner.levelsYPos += root.baseHeight
                    owner.scrollYPos = owner.levelsYPos
                }
            }
            if (event.x < root.zoom * 0.05f) {
                if (event.y < root.baseHeight * 0.05f) {
                    owner.levelsYPos -= root.baseHeight
                    owner.scrollYPos = owner.levelsYPos
                }
            }
        }

        // Any touch drops the pending levels.
        if (owner.pendingLevels.isNotEmpty()) {
            owner.pendingLevels = emptyList()
        }

        // Levels are hit-tested only while no HUD items are up. A hit plays the sound, stores the
        // level's id as selectedIndex, unpauses and consumes the event before any button is
        // checked.
        if (root.hudItems.isEmpty()) {
            val item = findItemAt(event)

            if (item != null) {
                root.host.activityHelper!!.let { gestMgr ->
                    gestMgr.playSound(gestMgr.winSoundId, 0.1f)
                    owner.selectedIndex = item.id
                    owner.isPaused = false
                    return true
                }
            }
        }

        // hudItems come before animators, so a HUD item wins where the two overlap.
        val button = (root.hudItems + owner.animators).find { btn ->
            btn.hitTest(VPos(event.x, event.y))
        }

        if (button != null) {
            button.tap()
            return true
        }

        return false
    }

    override fun onFling(downEvent: MotionEvent?,
                         moveEvent: MotionEvent,
                         velocityX: Float,
                         velocityY: Float): Boolean {
        // A fling becomes one scroll step of -0.2 × velocityY; for example, velocityY -1000 gives
        // distanceY 200, which pushes levelsYPos 200 px further.
        onScroll(downEvent, moveEvent,
                 distanceX = 0f,
                 distanceY = velocityY * -0.2f)
        return true
    }

    override fun onScroll(downEvent: MotionEvent?,
                          moveEvent: MotionEvent,
                          distanceX: Float,
                          distanceY: Float): Boolean {
        val hs = owner.log
        val root = owner.context

        if (root.hudItems.isEmpty()) {
            // For example, levelsYPos 100 and distanceY -150 give -50, which becomes 0; a result
            // of 2500 against a last slot at 2400 becomes 2400.
            var basePosY = owner.levelsYPos

            // Clamped to 0 at the top and to the slot position of the last visible level at the
            // bottom, then rounded to whole pixels. visibleLevels must not be empty.
            val posY = (basePosY + distanceY).let { y ->
                val clampedY = if (y < 0f) 0f else y
                val height =
                    owner.computeSlotY(owner.indexOfLevel(owner.visibleLevels.last()))

                if (clampedY > height) height else clampedY
            }.roundToInt().toFloat()

            owner.levelsYPos = posY

            // Runs once: after the list passes half a screen height, the flag is set on both owner
            // and appData. The event is logged only if no levels are flagged and isPromptHelp is
            // false.
            if (!owner.listScrolledDown) {
                if (posY > root.baseHeight * 0.5f) {
                    val numFlagged = owner.countFlaggedLevels()
                    val host = root.host

                    if (numFlagged == 0 && host.appData.isPromptHelp == false) {
                        MainGameActivityHelper.eventLogger.logEvent("list_scrolled_down")
                    }
                    owner.listScrolledDown = true
                    host.appData.listScrolledDown = true
                }
            }
            // Every scroll step, including each fling, asks the loader to prefetch thumbnails for
            // the new position.
            ThumbnailLoader.prefetchThumbnails(owner)
        }
        return true
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        val hs = owner.log

        val allItems = owner.context.hudItems + owner.animators

        // An active HUD item or animator under the finger is released before levels are
        // considered, and this consumes the tap.
        val selectedItem = allItems.firstOrNull { it.hitTest(VPos(event.x, event.y)) && it.isActive() }

        if (selectedItem != null) {
            selectedItem.release()
            return true
        }

        val root = owner.context

        // While HUD items are showing, taps never reach the levels.
        if (root.hudItems.isNotEmpty()) {
            return true
        }

        var selectedLevel = findItemAt(event)

        // A level counts only if it is the one onDown stored in selectedIndex; a tap on a
        // different level, or with nothing selected, is treated as a miss.
        if (selectedLevel != null && owner.selectedIndex?.let { index -> selectedLevel!!.id == index }
                        != true) {
            selectedLevel = null
        }

        if (selectedLevel != null) {
            // The tap goes ahead only for an unlocked level, or any level in test mode, and only
            // while levelState is null. It plays the click, pauses the list and installs a fresh
            // DrawCache before the build starts.
            if ((!selectedLevel.isLocked || root.host.testMode) && owner.levelState == null) {
                root.host.activityHelper!!.let { gestMgr ->
                    gestMgr.playSound(gestMgr.clickSoundId, 0.1f)
                }
                owner.isPaused = true
                owner.selectedIndex = selectedLevel.id

                val tappedLevel: Composite = selectedLevel
                owner.levelState = DrawCache(tappedLevel)
                // The loop reads levelState again and stops if it has been cleared. Otherwise it
                // builds the thumbnail in place and stores it with the current time.
                launchLoop {
                    val cache = owner.levelState ?: return@launchLoop
                    val bitmap = ThumbnailLoader.createThumbnail(owner,
                                                                 tappedLevel,
                                                                 useCoroutine =
                                                                 false)
                    val now = System.currentTimeMillis()
                    cache.result = TimedBitmap().also { timed ->
                        timed.bitmap = bitmap
                        timed.timestamp = now
                    }
                }


                return true
            }
            // For a locked level, or while levelState is already set, the tap only records the
            // time and plays the tap sound.
            owner.lastUpdate = System.currentTimeMillis()
            val gestMgr = root.host.activityHelper
            gestMgr!!.playTapSound(false)
        }
        return true
    }
}

// The list's and the cell's members under the names this file uses.
private val LevelList.log get() = logger
private val LevelList.visibleLevels get() = getVisibleLevels()
private val Composite.id get() = maxAge
private val Composite.isLocked get() = isValid
private var AppData.listScrolledDown
    get() = isListScrolledDown
    set(value) { isListScrolledDown = value }
private var DrawCache.result
    get() = cachedResult
    set(value) { cachedResult = value }
