/*
 * A mutable coordinate pair; RigidPolygon keeps its vertices in these and moves them in place.
 */
package geom;

public final class MutablePoint {
    public double x;
    public double y;
}
