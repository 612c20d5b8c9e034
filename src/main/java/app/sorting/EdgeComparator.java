package app.sorting;

import app.render.Ordering;

import java.util.Comparator;

/**
 * Orders draw-order edges heaviest first. DrawOrderSorter walks the sorted list from the end, so
 * the weakest edge of a cycle is the first one it drops. kind is the selector the caller passes;
 * 2, edges by weight, is the only kind there is.
 */
public final class EdgeComparator implements Comparator<Ordering> {
    public final int kind;

    public EdgeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Ordering first, Ordering second) {
        return Double.compare(second.getWeight(), first.getWeight());
    }
}
