/*
 * Completion listener for the request of ReviewInfo from a Play Core ReviewManager. When the
 * request completes, whether it succeeded or failed, it posts a ReviewTaskAction through
 * postOnMain. That action receives the task, the start time, the manager and both callbacks, and
 * does all handling of the result.
 */
package app.game;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import kotlin.jvm.functions.Function0;

public final class ReviewRequestListener implements OnCompleteListener<ReviewInfo> {
    public final MainGameActivityHelper owner;
    public final long startTime;
    public final Function0 onSuccess;
    public final ReviewManager reviewManager;
    public final Function0 onFinished;

    public ReviewRequestListener(MainGameActivityHelper gameContext, long j, Function0 function0, ReviewManager reviewManager, Function0 function02) {
        this.owner = gameContext;
        this.startTime = j;
        this.onSuccess = function0;
        this.reviewManager = reviewManager;
        this.onFinished = function02;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<ReviewInfo> task) {
        MainGameActivityHelper gameContext = this.owner;
        Function0 function0 = this.onSuccess;
        ReviewManager reviewManager = this.reviewManager;
        Function0 function02 = this.onFinished;
        long j = this.startTime;
        // The task's status is not checked here; ReviewTaskAction reads isSuccessful itself.
        gameContext.postOnMain(new ReviewTaskAction(gameContext, j, task, function0, reviewManager, function02));
    }

}
