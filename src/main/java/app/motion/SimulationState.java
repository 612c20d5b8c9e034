package app.motion;

import app.game.MainGameActivityHelper;
import app.game.SoundManager;

/**
 * Motion state tied to the Simulator that created it, plus the SoundManager it was given.
 */
public final class SimulationState extends MotionController {
    public final Simulator simulator;
    public final SoundManager config;

    public SimulationState(Simulator simulator2, SoundManager config, MainGameActivityHelper host) {
        super(host);
        this.simulator = simulator2;
        this.config = config;
    }
}
