package app.motion;

import app.game.Crypto;
import app.game.Logger;
import app.game.MainGameActivityHelper;
import app.game.NamedThreadFactory;
import app.game.SoundManager;
import app.util.SupportUtils;

import com.solderio.global.LevelSession;

import world.WorldHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The executor has a single thread, so queued tasks run one at a time, in order.
 */
public final class Simulator {
    public final MainGameActivityHelper host;
    public final Logger logger;
    public final SimulationState state;
    public final ScheduledExecutorService executor;
    public volatile boolean idle;
    public boolean isStarted;
    public boolean isPaused;
    public final PerfStats stats;
    public final SimulatorScheduler scheduler;
    public final FrameWatcher watcher;

    public final LevelSession getGame() {
        return host.gameStore;
    }

    public final void start() {
        // A disallowed start is only logged; the reset below still runs.
        if (!host.simulationAllowed) {
            logger.logError("attempt to start simul during stop", null);
        }
        host.gameStore.resetScene(true);
        scheduler.refreshSnapshot(true);
        // The step's units and settings: lengths scaled by the container's width over 10000 (1 for
        // the 10000-wide world), unit mass, and the container as the settings the forces read
        // (side gravity, frame velocity). Nothing else configures the shared WorldState.
        WorldHolder.state.configure(scheduler.container.lowBound / 10000.0d, 1.0d, scheduler.container);
        // Later attempts on a level get a higher rate factor.
        if (!SupportUtils.isUnitScale(getGame().levelInfo)) {
            int attemptsNum = getGame().getLevelContext().getAttemptsNum();
            // For example, 13 attempts give 0.35 and 9 to 12 give 0.3. With 8 or fewer the current
            // factor is kept.
            if (attemptsNum > 12) {
                state.rateFactor = 0.35d;
            } else if (attemptsNum > 8) {
                state.rateFactor = 0.3d;
            }
        }
        SimulationState simulationState = state;
        simulationState.distance = 0.0d;
        simulationState.lastRateTime = System.currentTimeMillis();
        simulationState.count = 0L;
        simulationState.iterations = 0L;
        simulationState.limitRate = null;
        // A minRate of 10 gives limitRate 16 and minSpeed 13, unless enabled was set. minRate is
        // then nulled and enabled cleared, so this applies to one start only.
        Number minRate = simulationState.minRate;
        if (minRate != null) {
            double doubleValue = minRate.doubleValue();
            if (!simulationState.enabled) {
                simulationState.limitRate = doubleValue * 1.6d;
                simulationState.minSpeed = doubleValue * 1.3d;
            }
            simulationState.enabled = false;
        }
        simulationState.lastTime = System.currentTimeMillis();
        simulationState.lastDistance = 0.0d;
        // minSpeed keeps its previous value when minRate was null.
        simulationState.targetSpeed = simulationState.speedCap = simulationState.minSpeed;
        simulationState.maxFactor = 1.0d;
        simulationState.minRate = null;
        simulationState.maxRate = null;
        PerfStats perfStats = stats;
        perfStats.renderTime = 0;
        perfStats.simulationTime = 0;
        System.currentTimeMillis();
        // This leaves idle false, and in that state runOrInline queues work on the executor.
        idle = false;
        // The run loop: one pacing slice after another on the executor, until a stop sets idle.
        if (state.looping.compareAndSet(false, true)) {
            executor.execute(state);
        }
    }

    public Simulator(SoundManager config, MainGameActivityHelper host2) {
        this.host = host2;
        logger = new Logger("SOLDERIO:".concat(Simulator.class.getSimpleName()));
        state = new SimulationState(this, config, host2);
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
        idle = true;
        isPaused = true;
        stats = new PerfStats(state);
        scheduler = new SimulatorScheduler(this.host, this);
        watcher = new FrameWatcher(this, host2);
        Crypto.scratchC.append("e738");
        Crypto.scratchB.append("s28os");
    }
}
