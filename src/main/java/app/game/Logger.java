/*
 * Wraps Android error logging under a per-instance tag. logError shares the eventLogger's
 * sessionTime stamp with CoroutineErrorHandler, so the two throttle reports together. The static
 * enabled flag is read through LoggerCompanion and decides whether SensorTracker records raw
 * deltas.
 */
package app.game;

import android.util.Log;

import com.solderio.global.GraphicsUtils;

public final class Logger {
    public final String tag;
    public static boolean enabled;
    public static final LoggerCompanion Companion;

    static {
        LoggerCompanion companion = new LoggerCompanion();
        Companion = companion;
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Besides logging, it plays the shared helper's tap sound and sends a throttled report, the
     * same as CoroutineErrorHandler.
     */
    public final void logError(String message, Throwable throwable) {
        String activeTag = this.tag;
        Log.e(activeTag, message, throwable);

        SoundManager helper = MainGameActivityHelper.sharedHelper;
        if (helper != null) {
            helper.playTapSound(true);
        }

        Analytics activeLogger = MainGameActivityHelper.eventLogger;
        if (activeLogger != null) {
            long currentSessionTime = activeLogger.sessionTime;
            long timeout = 10000L;
            // A report goes out only when isExpired finds the 10000 ms window since the stamp has
            // passed; the stamp then moves to now.
            boolean expired = GraphicsUtils.isExpired(currentSessionTime, timeout);
            if (expired) {
                activeLogger.sessionTime = System.currentTimeMillis();
                app.util2.ErrorLogger.report(message, throwable, activeLogger, "phys_error");
            }
        }
    }
}
