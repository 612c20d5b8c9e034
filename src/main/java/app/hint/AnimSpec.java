package app.hint;

/**
 * Size paired with an interpolator; the one-argument form uses Interpolators.DEFAULT.
 */
public final class AnimSpec {
    public final float size;
    public final z2.l_2 interpolator;

    public AnimSpec(float f, z2.l_2 interpolator) {
        this.size = f;
        this.interpolator = interpolator;
    }

    public AnimSpec(float f) {
        this(f, Interpolators.DEFAULT);
    }
}
