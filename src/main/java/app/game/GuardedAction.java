package app.game;

/**
 * Runs [action] only if [millis] is not older than the helper's deadline; exceptions are logged.
 */
public final class GuardedAction implements Q1.a_2 {
    public final long millis;
    public final Q1.a_2 action;
    public final GameContext sharedHelper;

    public GuardedAction(long millis, Q1.a_2 action, GameContext helper) {
        this.millis = millis;
        this.sharedHelper = helper;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        GameContext helper = sharedHelper;
        try {
            long deadline = helper.deadline;
            // A value equal to the deadline still runs; only values strictly older are skipped.
            if (millis >= deadline) {
                action.invoke();
            }
        } catch (Throwable err) {
            Logger logger = helper.logger;
            String msg = err.getMessage();
            // A null message is logged as an empty string.
            logger.logError(msg != null ? msg : "", err);
        }
        return D1.x_2.a;
    }
}
