/*
 * Handles the buttons of the shake-options menu, and mode picks the action. Modes 0 and 1 invert
 * sensor axes and close the menu through dismiss. Mode 2 switches from the sensor to gestures and
 * rebuilds the shake controls. Any other mode logs how many levels are flagged and resets the
 * sensor game.
 */
package app.game;

import app.hint.AnimatedItem;
import app.hint.ColoredItem;
import app.serial.support.CloseUtils;
import app.util3.Helpers;
import com.solderio.LevelInfo;
import com.solderio.R;
import com.solderio.global.LevelSession;
import app.imagecache.LevelList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ShakeOptionHandler implements Function1 {
    public final int mode;
    public final MainGameActivityHelper game;
    public final LevelSession level;

    public ShakeOptionHandler(MainGameActivityHelper game, LevelSession level, int mode) {
        this.mode = mode;
        this.game = game;
        this.level = level;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                AnimatedItem item = (AnimatedItem) obj;
                // Both trackers are negated, so pressing twice restores the original signs, and a
                // negated sensitivity flips the sign of the values SensorTracker writes into
                // history. Only the in-memory trackers change; nothing is saved to AppData here.
                SensorController sensor = this.game.shakeSensorReader;
                if (sensor != null) {
                    SensorTracker cache = sensor.sensorCache;
                    if (cache != null) {
                        float sens = cache.sensitivity;
                        float negSens = -sens;
                        cache.sensitivity = negSens;
                    }
                }
                if (sensor != null) {
                    SensorTracker filter = sensor.filter;
                    if (filter != null) {
                        float sens = filter.sensitivity;
                        float negSens = -sens;
                        filter.sensitivity = negSens;
                    }
                }
                MainGameActivityHelper.eventLogger.logEvent("sensor_invert_clicked");
                dismiss(this.level);
                return Unit.INSTANCE;
            }
            case 1: {
                AnimatedItem item = (AnimatedItem) obj;
                SensorController sensor = this.game.shakeSensorReader;
                if (sensor != null) {
                    // Only filter, the tracker that SensorTuningAction saves as the vertical axis,
                    // is inverted here.
                    SensorTracker filter = sensor.filter;
                    if (filter != null) {
                        float sens = filter.sensitivity;
                        float negSens = -sens;
                        filter.sensitivity = negSens;
                    }
                }
                MainGameActivityHelper.eventLogger.logEvent("sensor_inverty_clicked");
                dismiss(this.level);
                return Unit.INSTANCE;
            }
            case 2: {
                AnimatedItem item = (AnimatedItem) obj;
                // Mirrors the saved-tuning path in SensorTuningAction, but with sensor use
                // switched off and a gestures message.
                this.game.getAppData().setSensorUsed(false);
                LevelSession sess = this.level;
                sess.hudItems = Helpers.buildShakeLayout(sess, true);
                Helpers.scheduleAll(sess.hudItems, 4000L);
                MainGameActivityHelper.eventLogger.logEvent("shake_use_gestures");
                Helpers.showMessage(sess, R.string.gestures_applied);
                Helpers.startSensor(this.game, true, false);
                LevelInfo info = sess.levelInfo;
                if (info == null) {
                    info = null;
                }
                sess.applyPhysics(info);
                return Unit.INSTANCE;
            }
            default: {
                // This mode expects a ColoredItem, while the others cast to AnimatedItem, so a
                // mismatched argument throws ClassCastException.
                ColoredItem item = (ColoredItem) obj;
                MainGameActivityHelper ctx = this.game;
                Analytics logger = MainGameActivityHelper.eventLogger;
                LevelList list = ctx.worldList;
                if (list == null) {
                    list = null;
                }
                Pair[] pairs = new Pair[1];
                // The count goes out as p1 before resetSensorGame runs, e.g. four flagged levels
                // send "4".
                String val = String.valueOf(list.countFlaggedLevels());
                pairs[0] = new Pair("p1", val);
                logger.logEventWithArgs("shake_first_video_nn", pairs);
                Helpers.resetSensorGame(ctx, this.level);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Closes the shake-options menu: the shake controls take the HUD again, as after the switch to
     * gestures (mode 2), and the menu's panel goes.
     */
    private static void dismiss(LevelSession level) {
        level.setUiControls(null);
        level.hudItems = Helpers.buildShakeLayout(level, true);
        Helpers.scheduleAll(level.hudItems, 4000L);
    }
}
