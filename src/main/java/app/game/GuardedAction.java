/*
 * Wraps an action for the shared helper; at run time a captured time is compared with
 * helper.deadline, and any failure is reported to helper.logger.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs [action] only if [millis] is not older than the helper's deadline; exceptions are logged.
 */
public final class GuardedAction implements Function0 {
    public final long millis;
    public final Function0 action;
    public final MainGameActivityHelper sharedHelper;

    public GuardedAction(long millis, Function0 action, MainGameActivityHelper helper) {
        this.millis = millis;
        this.sharedHelper = helper;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        MainGameActivityHelper helper = sharedHelper;
        try {
            long deadline = helper.deadline;
            // The deadline is read at run time and equal values still run: millis 5000 with
            // deadline 5000 runs, with deadline 5001 it is skipped.
            if (millis >= deadline) {
                action.invoke();
            }
        } catch (Throwable err) {
            Logger logger = helper.logger;
            String msg = err.getMessage();
            // Errors thrown by the action end here, so a failing action still returns Unit.
            logger.logError(msg != null ? msg : "", err);
        }
        return Unit.INSTANCE;
    }
}
