package app.game;

import app.motion.Simulator;
import app.util3.Helpers;
import com.solderio.global.LevelSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs on the simulation scheduler once the simulation is idle again (after TaskDispatcher kind 3).
 * Kind 1 ends the sensor tuning, saved or cancelled: the level goes back to its state before the
 * run, and the accelerometer of the helper (payload) listens again with the saved calibration.
 * Kind 4 (DispatchAction 17) runs its payload, the run's outcome, on the main thread.
 */
public final class LevelComplete implements Function1 {
    public final Simulator simulator;
    public final LevelSession session;
    public final Object payload;
    public final int kind;

    public LevelComplete(Simulator simulator, LevelSession session, Object payload, int kind) {
        this.simulator = simulator;
        this.session = session;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        if (this.kind == 4) {
            this.session.host.postOnMain((Function0) this.payload);
            return Unit.INSTANCE;
        }
        this.session.resetScene(false);
        Helpers.updateSensorListener((MainGameActivityHelper) this.payload, true, false);
        return Unit.INSTANCE;
    }
}
