/*
 * Pairs a fixed list of solids with a completion flag whose changes other threads can see.
 */
package app.motion;

import java.util.List;

import physics.Solid;

public final class Snapshot {
    public final List<Solid> items;
    public volatile boolean isComplete;

    public Snapshot(List<Solid> list, boolean complete) {
        this.items = list;
        this.isComplete = complete;
    }
}
