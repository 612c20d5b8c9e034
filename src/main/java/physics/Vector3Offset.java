/*
 * Mutable holder of an x/y offset and a mass; toString renders only the offset as a direction
 * arrow and ignores the mass.
 */
package physics;

import geom.CartesianVector;
import geom.Vector;
import geom.Vectors;

public final class Vector3Offset {
    public double offsetX;
    public double offsetY;
    public double mass;

    @Override
    public String toString() {
        Vectors helpers = Vector.helpers;
        double ox = offsetX;
        double oy = offsetY;
        helpers.getClass();
        return Vectors.directionArrow(new CartesianVector(ox, oy));
    }
}
