/*
 * Mass and inertia rules for a body of the given width: mass scales with shape area times width,
 * and inertia with that mass times density and the shape's moment.
 */
package physics;

import geom.Shape;
import app.util2.CoreUtils;

public final class Rotation extends CoreUtils {
    public final double width;

    public Rotation(double width) {
        super(21);
        this.width = width;
        // Width must be above 0; 0, negative values and NaN throw.
        if (!(width > 0.0d)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final double computeStepSize(Shape shape, FontSpec fontSpec) {
        double moment = shape.getMomentOfInertia();
        return measureLength(shape) * fontSpec.density * moment * 1.0E-8d;
    }

    @Override
    public final double measureLength(Shape shape) {
        return shape.getArea() * this.width * 1.0E-8d;
    }
}
