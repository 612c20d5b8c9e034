package app.game;

import app.motion.Simulator;
import app.util3.Helpers;
import com.solderio.global.LevelSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs on the simulation scheduler once the simulation is idle again (after TaskDispatcher kind 3).
 * Kind 1 ends the sensor tuning, saved or cancelled: the level goes back to its state before the
 * run, and the accelerometer listens again with the saved calibration.
 */
public final class LevelComplete implements Function1 {
    public final Simulator simulator;
    public final LevelSession session;
    public final MainGameActivityHelper helper;
    public final int kind;

    public LevelComplete(Simulator simulator, LevelSession session, MainGameActivityHelper helper, int kind) {
        this.simulator = simulator;
        this.session = session;
        this.helper = helper;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        this.session.resetScene(false);
        Helpers.updateSensorListener(this.helper, true, false);
        return Unit.INSTANCE;
    }
}
