/*
 * Fills an analytics Bundle for one of several events, with the step fixed at construction
 * choosing which fields go in. Most steps only call Analytics.fillBase. Others add hint text,
 * progress, shake-sensor sensitivities, or startup details such as locale, sensor presence and ad
 * counts. Each call writes into the Bundle passed in and returns Unit, so one instance can serve
 * every event of its kind.
 */
package app.game;

import android.os.Bundle;

import config.BuildFlags;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.util.Locale;

public final class BundleFiller implements Function1 {
    /**
     * Values 0 to 12 have their own case. Any other value takes the default, which only calls
     * fillBase.
     */
    public final int step;
    public final Analytics target;

    public BundleFiller(Analytics analytics, int step) {
        this.step = step;
        this.target = analytics;
    }

    @Override
    public final Object invoke(Object obj) {

        switch (this.step) {
            case 0:

                Bundle bundle = (Bundle) obj;
                Analytics analytics = this.target;
                MainGameActivityHelper gameContext = analytics.activity;
                // In replay mode nothing is written, so the bundle stays as the caller passed it.
                if (!gameContext.replayMode) {
                    bundle.putString("hints",
                            analytics.getHints());
                    analytics.fillBase(bundle);
                }
                return Unit.INSTANCE;
            case 1:

                Bundle bundle2 = (Bundle) obj;
                Analytics analytics3 = this.target;
                analytics3.fillBase(bundle2);
                return Unit.INSTANCE;
            case 2:

                Bundle bundle3 = (Bundle) obj;
                Analytics analytics4 = this.target;
                analytics4.fillBase(bundle3);
                return Unit.INSTANCE;
            case 3:

                Bundle bundle4 = (Bundle) obj;
                Analytics analytics5 = this.target;
                // Progress fields go in first. p0 and p1 then carry the two trackers'
                // sensitivities as text, for example 1.5f becomes "1.5".
                analytics5.fillProgress(bundle4);
                MainGameActivityHelper gameContext2 = analytics5.activity;
                SensorController sensorController = gameContext2.shakeSensorReader;
                String str = null;
                SensorTracker cache = sensorController != null ? sensorController.sensorCache : null;
                // p0 is null only when the activity has no shake sensor controller, because a
                // controller's constructor always creates both trackers.
                bundle4.putString("p0", cache != null ? Float.valueOf(cache.sensitivity).toString() : null);
                SensorController sensorController2 = gameContext2.shakeSensorReader;
                if (sensorController2 != null) {
                    SensorTracker filter = sensorController2.filter;
                    if (filter != null) {
                        str = Float.valueOf(filter.sensitivity).toString();
                    }
                }
                bundle4.putString("p1", str);
                return Unit.INSTANCE;
            case 4:

                Bundle bundle5 = (Bundle) obj;
                Analytics analytics6 = this.target;
                analytics6.fillStartup(bundle5);

                // Locale.toString() gives for example "en_US", which is joined to the build flavor
                // with "_" before passing through take(90).
                Locale locale = Locale.getDefault();
                String flavor = BuildFlags.flavor;
                bundle5.putString("lang",
                        StringsKt.take(locale + "_" + flavor, 90));
                // Written as the text "true" or "false", depending on whether a shake sensor
                // controller exists.
                bundle5.putString("sensor", String.valueOf(analytics6.activity.shakeSensorReader != null));
                bundle5.putInt("ads_loaded", AdRegistry.loadedAds.size());
                bundle5.putBoolean("ads_init", false);
                return Unit.INSTANCE;
            case 5:

                Bundle bundle6 = (Bundle) obj;
                Analytics analytics7 = this.target;
                analytics7.fillBase(bundle6);
                // Unlike step 0, hints are written after fillBase and regardless of replay mode.
                // If fillBase also wrote a hints key, this value would replace it.
                bundle6.putString("hints",
                        analytics7.getHints());
                return Unit.INSTANCE;
            case 6:

                // Same as step 0: hints and base fields are written only outside replay mode.
                Bundle bundle7 = (Bundle) obj;
                Analytics analytics8 = this.target;
                MainGameActivityHelper gameContext3 = analytics8.activity;
                if (!gameContext3.replayMode) {
                    bundle7.putString("hints", analytics8.getHints());
                    analytics8.fillBase(bundle7);
                }
                return Unit.INSTANCE;
            case 7:

                Bundle bundle8 = (Bundle) obj;
                Analytics analytics9 = this.target;
                analytics9.fillBase(bundle8);
                return Unit.INSTANCE;
            case 8:

                Bundle bundle9 = (Bundle) obj;
                Analytics analytics10 = this.target;
                analytics10.fillBase(bundle9);
                return Unit.INSTANCE;
            case 9:

                Bundle bundle10 = (Bundle) obj;
                Analytics analytics11 = this.target;
                analytics11.fillBase(bundle10);
                return Unit.INSTANCE;
            case 10:

                Bundle bundle11 = (Bundle) obj;
                Analytics analytics12 = this.target;
                analytics12.fillBase(bundle11);
                return Unit.INSTANCE;
            case 11:

                Bundle bundle12 = (Bundle) obj;
                Analytics analytics13 = this.target;
                analytics13.fillBase(bundle12);
                // Base fields are written before progress fields, so on a shared key the progress
                // value wins.
                analytics13.fillProgress(bundle12);
                return Unit.INSTANCE;
            case 12:

                Bundle bundle13 = (Bundle) obj;
                Analytics analytics14 = this.target;
                analytics14.fillBase(bundle13);
                return Unit.INSTANCE;
            default:

                Bundle bundle14 = (Bundle) obj;
                Analytics analytics15 = this.target;
                analytics15.fillBase(bundle14);
                return Unit.INSTANCE;
        }
    }
}
