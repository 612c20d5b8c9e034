/*
 * Holds a body's acceleration as a linear vector plus an angular value in final fields. ZERO pairs
 * Vectors.ZERO with 0, and toString prints the angular part through CoreUtils.formatNumber.
 */
package physics;

import geom.CartesianVector;
import geom.Vector;
import geom.Vectors;
import app.util2.CoreUtils;

public final class Acceleration {
    public static final Acceleration ZERO;
    public final CartesianVector linear;
    public final double angular;

    static {
        ZERO = new Acceleration(Vectors.ZERO, 0.0d);
    }

    public Acceleration(CartesianVector cartesianVector, double angular) {
        this.linear = cartesianVector;
        this.angular = angular;
    }

    @Override
    public final String toString() {
        String angularText = CoreUtils.formatNumber(this.angular);
        return "accel lin " + this.linear + ", ang " + angularText;
    }
}
