package app.game;

import java.util.List;

/**
 * Construction with an empty list throws IllegalArgumentException. toString shows only the list.
 */
public final class NonEmptyItems extends Payload {
    public final List items;

    public NonEmptyItems(List items) {
        this.items = items;
        if (items.isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final String toString() {
        return this.items.toString();
    }
}
