package app.game;

import app.motion.Simulator;
import com.solderio.global.GameUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The retry button of the failure overlay (LevelStartAction builds it with kind 2): leaves the
 * simulation, so the sensor is detached and the world from before the run is restored for the
 * player to change and start again.
 */
public final class SimulatorAction implements Function0 {
    public final Simulator simulator;
    public final int kind;

    public SimulatorAction(Simulator simulator, int kind) {
        this.simulator = simulator;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        GameUtils.leaveSimulation(this.simulator.host, false);
        return Unit.INSTANCE;
    }
}
