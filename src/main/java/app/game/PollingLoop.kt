package app.game

import com.solderio.global.LevelProgress
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Adds the time spent in the open level about once per second, checking before each tick, and stops once
 * the coroutine is cancelled.
 */
internal suspend fun pollingLoop() {
    while (coroutineContext.isActive) {
        AppInstallUtils.accumulateTimeSpent(LevelProgress.activeGame)
        delay(1000)
    }
}
