/*
 * Static helpers that give a lazily computed app label, the name of the installing package, and a
 * per-level time counter that adds elapsed whole seconds to stored level data until the level is
 * passed.
 */
package app.game;

import android.os.Build;
import com.solderio.global.AppData;
import com.solderio.global.LevelProgress;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;

public abstract class AppInstallUtils {
    public static final Lazy lazyLabel;

    static {
        // The label is computed once, on the first getAppLabel call, by the task handed to the
        // lazy holder.
        lazyLabel = LazyKt.lazy(new DebugActionTask(1));
    }

    public static final String getAppLabel() {
        Object value = lazyLabel.getValue();
        return (String) value;
    }


    public static final String getInstaller(MainGameActivityHelper sharedHelper) {
        Object result;
        try {
            // Below API 30 no query is made and the result is null, because getInstallSourceInfo
            // exists only from API 30.
            result = (Build.VERSION.SDK_INT >= 30) ? sharedHelper.activity.getPackageManager().getInstallSourceInfo(sharedHelper.activity.getPackageName()).getInstallingPackageName() : null;
        } catch (Throwable th) {
            // Any exception, such as an unknown package, becomes a failure value, so the method
            // returns null instead of throwing.
            result = ResultKt.createFailure(th);
        }
        if (result instanceof Result.Failure) {
            return null;
        }
        return (String) result;
    }

    public static final void accumulateTimeSpent(MainGameActivityHelper helper) {
        String levelId = LevelProgress.currentLevelId(helper);
        if (levelId != null) {
            AppData.LevelContext data = helper.getAppData().forLevel(levelId);
            if (data.isPassed()) {
                return;
            }
            // A zero timestamp means no earlier update, so the first call only starts the clock
            // and adds nothing.
            if (data.getTimeSpentLastUpdateTs() == 0) {
                data.setTimeSpentLastUpdateTs(System.currentTimeMillis());
            }
            long now = System.currentTimeMillis();
            long delta = now - data.getTimeSpentLastUpdateTs();
            // A clock set backwards would give a negative delta; clamping it keeps the stored
            // total from shrinking.
            if (delta < 0) {
                delta = 0;
            }
            // Only whole seconds count: a 2500 ms delta adds 2, and the 500 ms remainder carries
            // over to the next call through the timestamp set below.
            data.setTimeSpentSec(data.getTimeSpentSec() + ((int) (delta / 1000)));
            data.setTimeSpentLastUpdateTs(now - (delta % 1000));
        }
    }
}
