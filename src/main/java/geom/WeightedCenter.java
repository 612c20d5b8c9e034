/*
 * An immutable pair of a weight and a point, which RigidPolygon merges when locating its centroid.
 */
package geom;

public final class WeightedCenter {
    public final double weight;
    public final Point2 center;

    public WeightedCenter(double weight, Point2 center) {
        this.weight = weight;
        this.center = center;
    }
}
