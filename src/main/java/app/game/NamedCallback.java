/*
 * An immutable pair of a string name and a one-argument callback. It only holds data and has no
 * behaviour of its own.
 */
package app.game;

import kotlin.jvm.functions.Function1;

/**
 * Callback paired with a name.
 */
public final class NamedCallback {
    public final String name;
    public final Function1 callback;

    public NamedCallback(String name, Function1 callback) {
        this.name = name;
        this.callback = callback;
    }
}
