package content;

import java.util.List;

/**
 * A level's objects library: the pieces the player may place, in file order.
 */
public final class SampleBuffer {
    public final List items;

    public SampleBuffer(List items) {
        this.items = items;
    }
}
