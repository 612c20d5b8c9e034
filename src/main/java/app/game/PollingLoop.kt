package app.game

import app.serial.support.CloseUtils
import kotlinx.coroutines.delay

/**
 * Checks the flag before each tick, so tick runs about once per second and stops once
 * CloseUtils.active is false.
 */
internal suspend fun pollingLoop() {
    while (CloseUtils.active) {
        CloseUtils.tick()
        delay(1000)
    }
}
