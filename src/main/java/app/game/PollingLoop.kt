package app.game

import com.solderio.global.LevelProgress
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Checks the flag before each tick, so tick runs about once per second and stops once
 * the coroutine is cancelled.
 */
internal suspend fun pollingLoop() {
    while (coroutineContext.isActive) {
        AppInstallUtils.accumulateTimeSpent(LevelProgress.activeGame)
        delay(1000)
    }
}
