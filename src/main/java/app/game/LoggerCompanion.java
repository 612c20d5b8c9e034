/*
 * Exposes Logger's static enabled flag, which SensorTracker checks before recording deltas.
 */
package app.game;

public final class LoggerCompanion {
    public static boolean isEnabled() {
        return Logger.enabled;
    }
}
