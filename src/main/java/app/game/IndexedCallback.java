/*
 * An immutable pair of an integer index and a one-argument callback. It only holds data and has no
 * behaviour of its own.
 */
package app.game;

import kotlin.jvm.functions.Function1;

/**
 * Callback paired with an index.
 */
public final class IndexedCallback {
    public final int index;
    public final Function1 callback;

    public IndexedCallback(int index, Function1 callback) {
        this.index = index;
        this.callback = callback;
    }
}
