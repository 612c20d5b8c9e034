/*
 * Play Services failure listener that ignores the exception and, through postOnMain, posts a
 * DelayedAction built from the start time, the callback and the game context.
 */
package app.game;

import com.google.android.gms.tasks.OnFailureListener;
import kotlin.jvm.functions.Function0;

public final class ReviewRequestFailureListener implements OnFailureListener {
    public final MainGameActivityHelper owner;
    public final long startTime;
    public final Function0 onFailure;

    public ReviewRequestFailureListener(long j, Function0 function0, MainGameActivityHelper gameContext) {
        this.owner = gameContext;
        this.startTime = j;
        this.onFailure = function0;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception exc) {
        MainGameActivityHelper gameContext = this.owner;
        Function0 function0 = this.onFailure;
        long j = this.startTime;
        // The exception is not passed on; DelayedAction receives only the time and the callback.
        gameContext.postOnMain(new DelayedAction(j, function0, gameContext));
    }

}
