package app.cache;

import item.Item;
import java.io.Serializable;
import java.util.Comparator;

/** Comparing two items always ends in a NullPointerException. */
public final class ItemComparator implements Serializable, Comparator {

    @Override
    public final int compare(Object a, Object b) {
        // Arguments that are not Item fail here with ClassCastException before the throw is
        // reached.
        Item x = (Item) a;
        Item y = (Item) b;
        throw null;
    }
}
