/*
 * Ignores the Void result of the review flow and, through postOnMain, posts a kind-0
 * RateActionCallback built from the same start time and callbacks.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ReviewFlowCallback implements Function1 {
    public final MainGameActivityHelper owner;
    public final long startTime;
    public final Function0 onSuccess;
    public final Function0 onFailure;

    public ReviewFlowCallback(MainGameActivityHelper gameContext, long j, Function0 function0, Function0 function02) {
        this.owner = gameContext;
        this.startTime = j;
        this.onSuccess = function0;
        this.onFailure = function02;
    }

    @Override
    public final Object invoke(Object obj) {
        Void result = (Void) obj;
        MainGameActivityHelper gameContext = this.owner;
        Function0 function0 = this.onSuccess;
        Function0 function02 = this.onFailure;
        long j = this.startTime;
        // onSuccess becomes the too-fast branch and onFailure the otherwise branch of
        // RateActionCallback.
        gameContext.postOnMain(new RateActionCallback(gameContext, j, function0, function02));
        return Unit.INSTANCE;
    }
}
