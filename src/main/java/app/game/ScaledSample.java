package app.game;

import com.solderio.global.VPos;

/**
 * Position with an optional value and a scale.
 */
public final class ScaledSample {
    public final VPos position;

    public final Double value;

    public final float scale;

    public ScaledSample(VPos position, Double value, float scale) {
        this.position = position;
        this.value = value;
        this.scale = scale;
    }

    /**
     * Flag bit 2 drops the value; flag bit 4 selects scale 1.0 instead of 1.8.
     */
    public ScaledSample(VPos position, Double value, int flags) {
        // For example, flags 6 gives a null value with scale 1.0, and flags 0 keeps the value with
        // scale 1.8. Other bits are ignored.
        this(position, (flags & 2) != 0 ? null : value, (flags & 4) != 0 ? 1.0f : 1.8f);
    }
}
