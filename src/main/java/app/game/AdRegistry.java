/*
 * Keeps a shared list of loaded ads and the time an ad was last shown. Unless the build flag
 * disables ads, initAds wraps a success value in a Kotlin Result and passes it to
 * ResultLog.getOrLog with an empty tag.
 */
package app.game;

import config.BuildFlags;
import app.result.ResultLog;
import kotlin.ResultKt;
import kotlin.Unit;

import java.util.ArrayList;

public abstract class AdRegistry {
    public static Long lastShownTs;
    /**
     * Starts empty. Its size at event time is sent as ads_loaded in startup analytics.
     */
    public static final ArrayList loadedAds;

    static {
        Logger.Companion.getClass();
        "SOLDERIO:".concat("ads");
        loadedAds = new ArrayList<>();
    }

    public static final void initAds() {
        if (!BuildFlags.adsDisabled) {
            Object result;
            try {
                result = Unit.INSTANCE;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            Unit unit = (Unit) ResultLog.getOrLog(result, "");
        }
    }
}
