/*
 * Logs each uncaught coroutine exception under the SOLDERIO tag once installed as the context
 * element for the given key. It shares the sessionTime stamp on MainGameActivityHelper.eventLogger
 * with Logger.logError, so a report from either one holds back the other for 10000 ms.
 */
package app.game;

import android.util.Log;

import app.util2.ErrorLogger;
import com.solderio.global.GraphicsUtils;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Handler for uncaught coroutine exceptions. It logs, plays the shared helper's tap sound, and
 * sends a throttled report.
 */
public final class CoroutineErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public CoroutineErrorHandler(CoroutineContext.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        String message = exception.getMessage();
        // A null message becomes empty text, so the same string goes to Log.e and to the report.
        if (message == null) {
            message = "";
        }
        Log.e("SOLDERIO", message, exception);
        
        SoundManager helper = MainGameActivityHelper.sharedHelper;
        if (helper != null) {
            helper.playTapSound(true);
        }
        
        Analytics logger = MainGameActivityHelper.eventLogger;
        if (logger != null) {
            long now = logger.sessionTime;
            long threshold = 10000L;
            boolean shouldLog = GraphicsUtils.isExpired(now, threshold);
            if (shouldLog) {
                logger.sessionTime = System.currentTimeMillis();
                String tag = "phys_error";
                ErrorLogger.report(message, exception, logger, tag);
            }
        }
    }
}
