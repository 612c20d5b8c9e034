package app.motion;

import java.util.List;

public final class Snapshot {
    public final Object items;
    /**
     * Volatile, so a change made on one thread is visible to readers on another.
     */
    public volatile boolean isComplete;

    public Snapshot(List list, boolean complete) {
        this.items = list;
        this.isComplete = complete;
    }
}
