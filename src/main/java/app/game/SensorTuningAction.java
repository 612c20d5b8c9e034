/*
 * Acts as the handler for the sensor-tuning steps, and mode chooses the step. Mode 2 starts a
 * tuning by sampling the resting accelerometer and scheduling the rest. Mode 0 saves a finished
 * tuning from the controller's trackers into AppData and hands the level to the simulation's
 * scheduler. Any other mode, including the mode 1 set by the second constructor, shows the tuning
 * intro when no tuning is saved and applies the saved one otherwise.
 */
package app.game;

import app.hint.AnimatedItem;
import app.hint.ButtonFactory;
import app.hint.MenuUtils;
import app.hint.TextEffects;
import app.motion.Simulator;
import app.serial.support.JsonDecoderBase;
import app.util3.Helpers;
import com.solderio.LevelInfo;
import com.solderio.R;
import com.solderio.global.AppData;
import com.solderio.global.LevelSession;

import java.util.Collection;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class SensorTuningAction implements Function1 {
    public final int mode;
    public final LevelSession level;
    public final MainGameActivityHelper game;
    public final SensorController sensors;

    /**
     * The first two constructors differ only in argument order, which fixes mode 0 or 1; the third
     * reads the game from the controller's app.
     */
    public SensorTuningAction(LevelSession level, MainGameActivityHelper game, SensorController sensors) {
        this.mode = 0;
        this.level = level;
        this.game = game;
        this.sensors = sensors;
    }

    public SensorTuningAction(MainGameActivityHelper game, LevelSession level, SensorController sensors) {
        this.mode = 1;
        this.game = game;
        this.level = level;
        this.sensors = sensors;
    }

    /**
     * Mode 2: the "Tune sensor" button (Helpers' shake panel) starts the tuning.
     */
    public SensorTuningAction(LevelSession level, SensorController sensors, int mode) {
        this.mode = mode;
        this.level = level;
        this.game = sensors.app;
        this.sensors = sensors;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 2: {
                // The tuning's first step: the resting accelerometer is sampled (MultiStepTask 2);
                // 3 s later TaskRunner's tuning step averages the samples into the biases and runs
                // the 5 s swing test.
                Ref.FloatRef sumX = new Ref.FloatRef();
                Ref.FloatRef sumY = new Ref.FloatRef();
                Ref.IntRef count = new Ref.IntRef();
                new MultiStepTask(this.sensors, sumX, sumY, count, 2).invoke();
                this.game.runDelayed(3000L, new TaskRunner(this.sensors, sumX, count, sumY, this.level, this.game));
                return Unit.INSTANCE;
            }
            case 0: {
                MainGameActivityHelper ctx = this.level.host;
                Float accelCap = ctx.getAppData().getSensorMaxAccel();
                // This check runs before the values are written below, so the first-tuning event
                // fires only when no maximum acceleration was saved before.
                if (accelCap == null) {
                    Analytics logger0 = MainGameActivityHelper.eventLogger;
                    logger0.getClass();
                    logger0.logEvent("sensor_tuning_done_first", new BundleFiller(logger0, 3));
                }
                AppData data = ctx.getAppData();
                SensorController controller = this.sensors;
                // sensorCache is saved as the horizontal axis and filter as the vertical one. Each
                // tracker's baseline becomes the axis average and its sensitivity the axis sign,
                // and the controller's lastValue becomes the maximum acceleration that
                // SensorTracker normalizes against.
                float horAvg = controller.sensorCache.baseline;
                data.setSensorHorAvg(horAvg);
                float vertAvg = controller.filter.baseline;
                data.setSensorVertAvg(vertAvg);
                float maxAccel = controller.lastValue;
                data.setSensorMaxAccel(maxAccel);
                float vSign = controller.filter.sensitivity;
                data.setSensorVertSign(vSign);
                float hSign = controller.sensorCache.sensitivity;
                data.setSensorHorSign(hSign);
                Analytics logger1 = MainGameActivityHelper.eventLogger;
                logger1.getClass();
                logger1.logEvent("sensor_tuning_done", new BundleFiller(logger1, 3));
                this.game.getAppData().setSensorUsed(true);
                // The simulation comes from the game's gameStore session, not from the level field
                // that supplied the host above.
                LevelSession sess = this.game.gameStore;
                if (sess == null) {
                    sess = null;
                }
                Simulator sim = sess.getSimulation();
                sim.scheduler.runOrInline(new TaskDispatcher(sim, 3), new LevelComplete(sim, sess, this.game, 1));
                return Unit.INSTANCE;
            }
            default: {
                AnimatedItem item = (AnimatedItem) obj;
                MainGameActivityHelper game2 = this.game;
                Float accel = game2.getAppData().getSensorMaxAccel();
                // A missing saved maximum acceleration means the device was never tuned, so the
                // intro is shown instead of saved values being applied.
                if (accel == null) {
                    game2.getAppData().setShakePresented(true);
                    MainGameActivityHelper.eventLogger.logEvent("sensor_intro");
                    LevelSession sess = this.level;
                    // The panel asks the user to shake. The HUD gets an instruction label whose
                    // action is SensorDefaultsAction in mode 3, an action button running
                    // DebugActionTask for this game, and a skip card.
                    sess.setUiControls(TextEffects.createPanel(sess, R.string.shake_your_device, MenuUtils.createSizeWithDefault(0.65), MenuUtils.createSpacing(0.8), 0.0f, 56));
                    sess.hudItems = CollectionsKt.plus(
                            (Collection) JsonDecoderBase.mergeLists(
                                    MenuUtils.createIconLabel(sess, R.string.shake_instruction, MenuUtils.createSizeWithDefault(0.75), MenuUtils.createSpacing(0.033), null, new SensorDefaultsAction(sess, this.sensors, 3), 120),
                                    ButtonFactory.createActionButton(sess, MenuUtils.createSizeWithDefault(0.89), MenuUtils.createSpacing(0.027), null, false, null, new DebugActionTask(game2), 20)),
                            Helpers.createSkipCard(sess, true, new DebugActionTask(0)));
                } else {
                    // With a saved tuning, sensor use is switched on and the shake layout is
                    // rebuilt with its items scheduled at 4000 ms. A defaults-applied message
                    // shows, the sensor restarts, and the level's physics are applied again.
                    MainGameActivityHelper.eventLogger.logEvent("shake_use_sensor");
                    game2.getAppData().setSensorUsed(true);
                    LevelSession sess = this.level;
                    sess.hudItems = Helpers.buildShakeLayout(sess, true);
                    Helpers.scheduleAll(sess.hudItems, 4000L);
                    Helpers.showMessage(sess, R.string.defaults_applied);
                    Helpers.startSensor(game2, true, false);
                    LevelInfo info = sess.levelInfo;
                    if (info == null) {
                        info = null;
                    }
                    sess.applyPhysics(info);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
