/*
 * Handles the finished request for review info and always logs rate_dialog_open2 with the elapsed
 * time first. If the request succeeded within rateDialogMaxDelay (default 1000), it launches the
 * review flow. If it succeeded later, it only logs rate_dialog_too_late. On failure it logs the
 * error, plays a tap sound, reports a throttled phys_error and then calls onDone.
 */
package app.game;

import android.graphics.Paint;
import android.util.Log;

import app.util3.Helpers;
import com.solderio.global.GraphicsUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReviewTaskAction implements Function0 {
    public final MainGameActivityHelper owner;
    public final long startTime;
    public final Task reviewTask;
    public final Function0 onDone;
    public final ReviewManager reviewManager;
    public final Function0 onFallback;

    public ReviewTaskAction(MainGameActivityHelper gameContext, long j, Task task, Function0 function0, ReviewManager reviewManager, Function0 function02) {
        this.owner = gameContext;
        this.startTime = j;
        this.reviewTask = task;
        this.onDone = function0;
        this.reviewManager = reviewManager;
        this.onFallback = function02;
    }

    @Override
    public final Object invoke() {
        MainGameActivityHelper gameContext = this.owner;
        Analytics analytics = MainGameActivityHelper.eventLogger;
        Paint paint = GraphicsUtils.sharedPaint;
        Pair[] pairArr = new Pair[1];
        pairArr[0] = new Pair("p1", String.valueOf(System.currentTimeMillis() - this.startTime));
        analytics.logEventWithArgs("rate_dialog_open2", pairArr);
        Task task = this.reviewTask;
        // On success, onDone is not called here; launchReview receives it together with
        // onFallback.
        if (task.isSuccessful()) {
            Integer numOnlineConfigInt = gameContext.getAppData().onlineConfigInt("rateDialogMaxDelay");
            // For example, if the request started 1,200 before now, the default window of 1,000
            // has passed, so only the too-late event is logged and no callback runs.
            if (GraphicsUtils.isElapsedWithin(numOnlineConfigInt != null ? numOnlineConfigInt.intValue() : 1000, this.startTime)) {
                Helpers.launchReview(this.reviewManager, this.owner, this.startTime, this.onDone, this.onFallback, (ReviewInfo) task.getResult());
            } else {
                Analytics lateAnalytics = MainGameActivityHelper.eventLogger;
                Pair[] latePairs = new Pair[1];
                latePairs[0] = new Pair("p1", String.valueOf(System.currentTimeMillis() - this.startTime));
                lateAnalytics.logEventWithArgs("rate_dialog_too_late", latePairs);
            }
        } else {
            Throwable exception = task.getException();
            String strD = kotlin.jvm.internal.Intrinsics.stringPlus("rate dialog : ", exception != null ? exception.getMessage() : null);
            Exception exception2 = task.getException();
            Log.e("SOLDERIO", strD, exception2);
            SoundManager soundManager = MainGameActivityHelper.sharedHelper;
            // When sharedHelper is null, the sound is skipped.
            if (soundManager != null) {
                soundManager.playTapSound(true);
            }
            Analytics errorAnalytics = MainGameActivityHelper.eventLogger;
            // phys_error is throttled through sessionTime: it is reset to now whenever a report
            // goes out, and isExpired with 10,000 gates the next report.
            if (errorAnalytics != null && GraphicsUtils.isExpired(errorAnalytics.sessionTime, 10000L)) {
                errorAnalytics.sessionTime = System.currentTimeMillis();
                errorAnalytics.logEvent("phys_error", new TutorialAction(strD, exception2, errorAnalytics, 0));
            }
            // The failure path still calls onDone, so the caller's flow goes on without review
            // info.
            this.onDone.invoke();
        }
        return Unit.INSTANCE;
    }

}
