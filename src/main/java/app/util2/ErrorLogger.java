package app.util2;

import app.game.Analytics;
import app.game.TutorialAction;

/**
 * Sends an error report: the event with the message, the short stack, the exception class and the
 * level, filled by TutorialAction kind 0.
 */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void report(String message, Throwable throwable, Analytics analytics, String event) {
        analytics.logEvent(event, new TutorialAction(message, throwable, analytics, 0));
    }
}
