/*
 * Wraps an earlier uncaught-exception handler: it logs the error, calls playTapSound on the shared
 * helper, sends a rate-limited analytics event and then passes the exception on.
 */
package app.game;

import android.util.Log;
import com.solderio.global.GraphicsUtils;

/**
 * Logs uncaught exceptions, reports them to analytics at most every 10 seconds and then
 * hands them to the previous handler; its own errors are swallowed.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            String msg = e.getMessage();
            Log.e("SOLDERIO", msg, e);
            SoundManager player = MainGameActivityHelper.sharedHelper;
            if (player != null) {
                player.playTapSound(true);
            }
            Analytics logger = MainGameActivityHelper.eventLogger;
            if (logger != null && GraphicsUtils.isExpired(logger.sessionTime, 10000L)) {
                // The timestamp is updated before logEvent, so an event that fails to send still
                // counts toward the 10-second limit.
                logger.sessionTime = System.currentTimeMillis();
                logger.logEvent("phys_error", new TutorialAction(msg, e, logger, 0));
            }
        } catch (Throwable ignored) {}
        Thread.UncaughtExceptionHandler h = defaultHandler;
        if (h != null) h.uncaughtException(t, e);
    }
}
