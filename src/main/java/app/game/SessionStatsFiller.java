package app.game;

import android.os.Bundle;

import com.solderio.LevelInfo;

import java.util.List;
import java.util.Map;

import base.Done;
import flags.Features;
import functions.Func1;
import levels.LevelMetrics;
import sim.Settings;
import text.Strings;
import app.util3.Helpers;

/**
 * Fills the analytics Bundle passed to invoke with the session's stats, then returns Done.VALUE.
 * The Bundle is filled in place.
 */
public final class SessionStatsFiller implements Func1 {
    public final Analytics game;
    public final double elapsedSeconds;
    public final Object libraryObjects;

    public SessionStatsFiller(Analytics game, double elapsedSeconds, List libraryObjects) {
        this.game = game;
        this.elapsedSeconds = elapsedSeconds;
        this.libraryObjects = libraryObjects;
    }

    @Override
    public final Object invoke(Object value) {
        Bundle bundle = (Bundle) value;
        Analytics analytics = this.game;
        analytics.addCommon(bundle);
        bundle.putString("hints", analytics.hints());
        boolean extended = Features.isExtendedStats();
        MainGameActivityHelper controller = analytics.activity;
        // The value is "no" when extended stats are off. Otherwise it is "sensor" or "gestures",
        // depending on whether the sensor was used.
        bundle.putString("sensor", extended ? controller.getAppData().isSensorUsed() ? "sensor" : "gestures" : "no");
        if (Features.isExtendedStats()) {
            bundle.putString("maxWorldVel", Helpers.format(controller.screen.maxWorldVelocity));
        }
        bundle.putString("simTime", Analytics.format(this.elapsedSeconds));
        long now = System.currentTimeMillis();
        // This is wall-clock seconds since the screen's startTime, padded with '0' to width 3. It
        // is separate from simTime, which comes from the elapsedSeconds passed in.
        bundle.putString("userTime",
                Strings.padStart(String.valueOf((now - controller.screen.startTime) / 1000), 3, '0'));
        bundle.putString("points", Strings.padStart(String.valueOf(controller.getAppData().getPoints()), 4, '0'));
        bundle.putString("time", String.valueOf(controller.screen.levelState().getTimeSpentSec()));
        LevelInfo levelInfo = controller.screen.levelInfo;
        bundle.putString("p0", String.valueOf(LevelMetrics.count(levelInfo)));
        // Records whether LevelCache holds an entry for this level's name.
        bundle.putString("p1", String.valueOf((Map) LevelCache.levels.get(controller.screen.levelName()) != null));
        bundle.putInt("ads_loaded", Ads.loaded.size());
        analytics.addExtras(bundle);
        Settings settings = controller.world.settings;
        Number minSpeed = settings.minSpeed;
        // The minSpeed and maxSpeed keys are written only when set, so readers must handle their
        // absence.
        if (minSpeed != null) {
            bundle.putString("minSpeed", Analytics.format(minSpeed.doubleValue()));
        }
        Number maxSpeed = settings.maxSpeed;
        if (maxSpeed != null) {
            bundle.putString("maxSpeed", Analytics.format(maxSpeed.doubleValue()));
        }
        bundle.putString("speedDrop", Analytics.format(settings.speedDrop));
        bundle.putString("numLibObjs",
                Strings.padStart(String.valueOf(((List) this.libraryObjects).size()), 1, '0'));
        return Done.VALUE;
    }
}
