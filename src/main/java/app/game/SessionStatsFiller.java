/*
 * Fills an analytics Bundle, passed as the invoke argument, with a snapshot of the play session
 * and returns Unit. Base and startup fields come from Analytics itself. The other fields are
 * hints, sensor use, simulated and real elapsed time, points, level size, whether completion stats
 * are cached, the loaded ad count, the simulation's speed figures and the library object count.
 * Most values are read through the analytics object's activity helper, and the private nested
 * classes only forward to members elsewhere.
 */
package app.game;

import android.os.Bundle;

import com.solderio.LevelInfo;

import java.util.List;
import java.util.Map;

import app.motion.SimulationState;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import world.PhysParam;

public final class SessionStatsFiller implements Function1 {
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
        analytics.fillBase(bundle);
        bundle.putString("hints", analytics.getHints());
        boolean extended = Features.isExtendedStats();
        MainGameActivityHelper controller = analytics.activity;
        // Takes one of three values: "no" when there is no shake sensor reader, otherwise "sensor"
        // or "gestures" according to the app data's sensor flag.
        bundle.putString("sensor", extended ? controller.getAppData().isSensorUsed() ? "sensor" : "gestures" : "no");
        if (Features.isExtendedStats()) {
            bundle.putString("maxWorldVel", Analytics.format(PhysParam.worldVelocLimitY.value));
        }
        bundle.putString("simTime", Analytics.format(this.elapsedSeconds));
        long now = System.currentTimeMillis();
        bundle.putString("userTime",
                Strings.padStart(String.valueOf((now - controller.screen.getStartTime()) / 1000), 3, '0'));
        // Points are padded to four digits, so 42 becomes "0042".
        bundle.putString("points", Strings.padStart(String.valueOf(controller.getAppData().getPoints()), 4, '0'));
        bundle.putString("time", String.valueOf(controller.screen.levelContext().getTimeSpentSec()));
        LevelInfo levelInfo = controller.screen.levelInfo;
        bundle.putString("p0", String.valueOf(LevelMetrics.count(levelInfo)));
        // "true" when the stats cache has an entry for this level's name, "false" otherwise.
        bundle.putString("p1", String.valueOf((Map) LevelCache.levels.get(controller.screen.levelName()) != null));
        bundle.putInt("ads_loaded", Ads.loaded.size());
        analytics.fillStartup(bundle);
        Settings settings = new Settings(controller.gameLoop.state);
        Number minSpeed = settings.minSpeed;
        // Speeds the simulation never set are left out of the bundle.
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

    // The names this class gives to the game's parts.
    private static final class Done {
        static final Unit VALUE = Unit.INSTANCE;
    }

    private static final class Strings {
        /**
         * Kotlin's padStart pads on the left up to the length and returns longer text unchanged.
         */
        static String padStart(String text, int length, char pad) {
            return StringsKt.padStart(text, length, pad);
        }
    }

    /** The sensor figures are sent where the device has a sensor (LevelOps.sensorAvailable). */
    private static final class Features {
        static boolean isExtendedStats() {
            return com.solderio.global.LevelProgress.activeGame.shakeSensorReader != null;
        }
    }

    /** The level's size: the joints its library holds. */
    private static final class LevelMetrics {
        static int count(LevelInfo info) {
            return info.getJointObjs().size();
        }
    }

    /** The levels whose completion figures were loaded (RankManager's stats cache). */
    private static final class LevelCache {
        static final Map levels = RankManager.completeStats;
    }

    private static final class Ads {
        static final List loaded = AdRegistry.loadedAds;
    }

    /** The run's pace: the lowest and highest speed it kept, and its largest drop (minRate, maxRate, maxFactor). */
    private static final class Settings {
        final Number minSpeed;
        final Number maxSpeed;
        final double speedDrop;

        Settings(SimulationState state) {
            minSpeed = state.minRate;
            maxSpeed = state.maxRate;
            speedDrop = state.maxFactor;
        }
    }
}
