package app.motion;

import collections.EmptyList;

import functions.Callback;

import sequence.ListFactory;

import app.game.MainGameActivityHelper;

import lists.ListCopies;

import physics.ObjectContainer;

import java.util.List;

public final class SimulatorScheduler {
    public final MainGameActivityHelper host;
    public final Simulator simulator;
    public volatile Snapshot snapshot;
    public Object cachedItems;
    public volatile ObjectContainer rateLimiter;

    public final void runAsync(Callback task, Callback onComplete) {
        // Cleared before queueing. Simulator.start logs an error while this stays false.
        host.simulationAllowed = false;
        simulator.executor.execute(new androidx.emoji2.text.j_2(task, this, onComplete, 1));
    }

    // Runs the task directly while the simulation is stopped, otherwise on the executor.
    public final void runOrInline(Callback task, Callback onComplete) {
        // When isRunning is false the task goes to the executor. When it is true, the task runs on
        // this thread with the current rateLimiter and onComplete receives its result.
        if (!simulator.isRunning) {
            runAsync(task, onComplete);
        } else {
            onComplete.invoke(task.invoke(rateLimiter));
        }
    }

    public SimulatorScheduler(MainGameActivityHelper host2, Simulator simulator2) {
        this.host = host2;
        this.simulator = simulator2;
        EmptyList empty = EmptyList.INSTANCE;
        this.snapshot = new Snapshot(empty, true);
        this.cachedItems = empty;
        this.rateLimiter = new ObjectContainer(10000.0d, 0.0d);
    }

    public final List getItems() {
        // Returns a live view while running, otherwise the cached list, which is empty until
        // reassigned.
        if (this.simulator.isRunning) {
            return ListFactory.toList(this.rateLimiter.objectView());
        }
        return (List) this.cachedItems;
    }

    public final void refreshSnapshot(boolean complete) {
        // Once a snapshot is complete, later refreshes keep it complete.
        this.snapshot = new Snapshot(ListCopies.copy(ListFactory.toList(this.rateLimiter.objectView())), complete || this.snapshot.isComplete);
    }
}
