/*
 * Logs a failure through a SoundManager's logger when run as a no-argument Kotlin function. The
 * constructor stores the SoundManager as owner and the Throwable as payload. invoke casts them
 * back, passes the throwable's message and the throwable itself to logError, and returns Unit. The
 * kind value picks a switch branch, but all three branches do the same work, so kind never changes
 * the result.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ConnectionTask implements Function0 {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public ConnectionTask(SoundManager activityHelper, Throwable throwable, int n) {
        this.kind = n;
        this.owner = activityHelper;
        this.payload = throwable;
    }

    @Override
    public final Object invoke() {
        // The casts in every branch match the constructor's parameter types. getMessage may return
        // null, and that null reaches logError unchanged.
        switch (this.kind) {
            case 0: {
                SoundManager activityHelper = (SoundManager)this.owner;
                Logger logger = activityHelper.log;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.logError(string, throwable);
                return Unit.INSTANCE;
            }
            case 1: {
                SoundManager activityHelper = (SoundManager)this.owner;
                Logger logger = activityHelper.log;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.logError(string, throwable);
                return Unit.INSTANCE;
            }
            default: {
                SoundManager activityHelper = (SoundManager)this.owner;
                Logger logger = activityHelper.log;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.logError(string, throwable);
                return Unit.INSTANCE;
            }
        }
    }
}
