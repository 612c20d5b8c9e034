package app.motion;

import app.game.MainGameActivityHelper;
import app.game.DispatchAction;
import app.game.SoundManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Motion state tied to the Simulator that created it, plus the SoundManager it was given.
 */
public final class SimulationState extends MotionController implements Runnable {
    public final Simulator simulator;
    public final SoundManager config;
    /** Set while a chain of pacing slices is queued or running; Simulator.start queues one. */
    public final AtomicBoolean looping = new AtomicBoolean(false);

    public SimulationState(Simulator simulator2, SoundManager config, MainGameActivityHelper host) {
        super(host);
        this.simulator = simulator2;
        this.config = config;
    }

    /**
     * One pacing slice of a run on the simulation thread (started when a level opens; it idles until
     * a run starts and ends once the list is shown again). The slice re-queues itself while the run
     * goes on, so tasks queued on the executor in between run between slices; a queued stop
     * (TaskDispatcher kind 3) sets idle, and the next slice then idles.
     */
    @Override
    public final void run() {
        // The executor is shut down when the activity is destroyed, which ends the loop too.
        if (simulator.idle && !simulator.host.isTestBuild && !simulator.executor.isShutdown()) {
            // Idle while a level is shown: the loop ticks without stepping, so the thumbnail pass
            // (which waits 600 ms after the last tick) leaves the open level alone.
            simulator.host.worldManager.lastTick = System.currentTimeMillis();
            simulator.executor.schedule(this, 35L, TimeUnit.MILLISECONDS);
            return;
        }
        if (simulator.idle) {
            looping.set(false);
            // A start between the check above and the reset would otherwise find the loop still
            // marked and not queue it again.
            if (simulator.idle || !looping.compareAndSet(false, true)) {
                return;
            }
        }
        try {
            throttle();
        } catch (InterruptedException e) {
            looping.set(false);
            return;
        }
        // The last world tick, which the thumbnail pass waits on.
        simulator.host.worldManager.lastTick = System.currentTimeMillis();
        simulator.executor.execute(this);
    }

    /**
     * Events of the last steps, on the main thread: the impact mixer (DispatchAction's last branch)
     * plays the sounds of the collisions and flags removed bodies to the frame watcher.
     */
    public final void rangeDetected(List events) {
        new DispatchAction(18, this, events).invoke();
    }
}
