/*
 * A Shape that carries one vector, set at construction.
 */
package physics;

import geom.Vector;

public final class ShapeHolder extends Shape {
    public final Vector shape;

    public ShapeHolder(Vector shape) {
        super();
        this.shape = shape;
    }
}
