/*
 * Mass and inertia rules for Circle shapes, which the casts require and Particle enforces.
 */
package physics;

import geom.Circle;
import geom.Shape;
import app.util2.CoreUtils;

public final class NoValue extends CoreUtils {
    public static final NoValue INSTANCE = new NoValue(21);

    @Override
    public final double computeStepSize(Shape shape, FontSpec fontSpec) {
        double radius = ((Circle) shape).radius;
        // Evaluated left to right in double, so 2 / 5 is not truncated; radius 10000 and density 1
        // give π × 0.4.
        return INSTANCE.measureLength(shape) * fontSpec.density * (radius * radius * 2 / 5) * 1.0E-8d;
    }

    @Override
    public final double measureLength(Shape shape) {
        double scaled = ((Circle) shape).radius * 1.0E-4d;
        return scaled * scaled * scaled * 3.141592653589793d;
    }

    public NoValue(int mode) {
        super(mode);
    }
}
