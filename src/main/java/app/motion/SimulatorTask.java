package app.motion;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One task queued on the simulation executor: it runs on the simulation thread with the world
 * container, then hands its result to onComplete on the main thread. SimulatorScheduler.runAsync
 * clears host.simulationAllowed before queueing it; it is set again before onComplete runs.
 */
public final class SimulatorTask implements Runnable {
    public final Function1 task;
    public final SimulatorScheduler scheduler;
    public final Function1 onComplete;

    public SimulatorTask(Function1 task, SimulatorScheduler scheduler, Function1 onComplete) {
        this.task = task;
        this.scheduler = scheduler;
        this.onComplete = onComplete;
    }

    @Override
    public final void run() {
        final Object result = task.invoke(scheduler.container);
        scheduler.host.postOnMain(() -> {
            scheduler.host.simulationAllowed = true;
            onComplete.invoke(result);
            return Unit.INSTANCE;
        });
    }
}
