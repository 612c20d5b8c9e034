package app.hint;

import app.serial.support.JsonDecoderBase;

/**
 * Size paired with an interpolator; the one-argument form is centred (DefaultLayoutParams).
 */
public final class AnimSpec {
    public final float size;
    public final JsonDecoderBase interpolator;

    public AnimSpec(float f, JsonDecoderBase interpolator) {
        this.size = f;
        this.interpolator = interpolator;
    }

    public AnimSpec(float f) {
        this(f, DefaultLayoutParams.INSTANCE);
    }
}
