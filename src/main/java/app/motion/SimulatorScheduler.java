package app.motion;

import app.game.MainGameActivityHelper;

import physics.ObjectContainer;
import physics.Solid;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

public final class SimulatorScheduler {
    public final MainGameActivityHelper host;
    public final Simulator simulator;
    public volatile Snapshot snapshot;
    public Object cachedItems;
    public volatile ObjectContainer container;

    public final void runAsync(Function1 task, Function1 onComplete) {
        // Cleared before queueing. Simulator.start logs an error while this stays false.
        host.simulationAllowed = false;
        simulator.executor.execute(new SimulatorTask(task, this, onComplete));
    }

    // Runs the task directly while the simulation is stopped, otherwise on the executor.
    public final void runOrInline(Function1 task, Function1 onComplete) {
        // When idle is false the task goes to the executor. When it is true, the task runs on
        // this thread with the current container and onComplete receives its result.
        if (!simulator.idle) {
            runAsync(task, onComplete);
        } else {
            onComplete.invoke(task.invoke(container));
        }
    }

    // The names the Java callers in app/game use for runOrInline and getItems.
    public final void post(Function1 task, Function1 onComplete) {
        runOrInline(task, onComplete);
    }

    public final void schedule(Function1 task, Function1 onComplete) {
        runOrInline(task, onComplete);
    }

    public final void addListener(Function1 task, Function1 onComplete) {
        runOrInline(task, onComplete);
    }

    public final List<Solid> getBodies() {
        return getItems();
    }

    public final List<Solid> objectView() {
        return getItems();
    }

    public SimulatorScheduler(MainGameActivityHelper host2, Simulator simulator2) {
        this.host = host2;
        this.simulator = simulator2;
        List empty = CollectionsKt.emptyList();
        this.snapshot = new Snapshot(empty, true);
        this.cachedItems = empty;
        this.container = new ObjectContainer(10000.0d, 0.0d);
    }

    public final List<Solid> getItems() {
        // Returns a live view while running, otherwise the cached list, which is empty until
        // reassigned.
        if (this.simulator.idle) {
            return SequencesKt.toList(this.container.objectView());
        }
        return (List<Solid>) this.cachedItems;
    }

    public final void refreshSnapshot(boolean complete) {
        // Once a snapshot is complete, later refreshes keep it complete.
        this.snapshot = new Snapshot(CollectionsKt.toList(SequencesKt.toList(this.container.objectView())), complete || this.snapshot.isComplete);
        // While a run steps, getItems hands out the published items instead of the live list.
        this.cachedItems = this.snapshot.items;
        // A new snapshot makes GameView draw a frame while the run goes on.
        this.simulator.watcher.tracker.value = this.snapshot;
    }
}
