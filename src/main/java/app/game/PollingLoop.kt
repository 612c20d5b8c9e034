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
        // Play time counts while a level is shown; the list's thumbnails load other levels.
        if (!LevelProgress.activeGame.isTestBuild) {
            AppInstallUtils.accumulateTimeSpent(LevelProgress.activeGame)
        }
        delay(1000)
    }
}
