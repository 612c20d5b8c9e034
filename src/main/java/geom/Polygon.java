/*
 * Declares what each polygon shape in this package supplies, from bounds and mass properties to
 * in-place movement. It bridges these to Shape through default methods that forward each getter to
 * its short-named counterpart, so an implementer writes each value only once.
 */
package geom;

import java.util.List;

public interface Polygon extends Shape {
    public int vertexCount();

    public List<Point2> vertices();

    public List<Line> edges();

    double centerX();

    double centerY();

    double minX();

    double minY();

    double maxX();

    double maxY();

    double angle();

    Point2 centroid();

    double area();

    double inertia();

    void translate(double x, double y);

    void translateBy(Vector delta);

    // The Shape names of the members above.
    default double getX() {
        return centerX();
    }

    default double getY() {
        return centerY();
    }

    default double getMinY() {
        return minY();
    }

    default double getMinX() {
        return minX();
    }

    default double getMaxX() {
        return maxX();
    }

    default double getMaxY() {
        return maxY();
    }

    default double getAngle() {
        return angle();
    }

    default Point2 getCenter() {
        return centroid();
    }

    default double getArea() {
        return area();
    }

    default double getMomentOfInertia() {
        return inertia();
    }

    default void moveBy(double x, double y) {
        translate(x, y);
    }

    /**
     * Differs from translate(double, double) only in arity; both implementations here route
     * translateBy back into translate(x, y).
     */
    default void translate(Vector delta) {
        translateBy(delta);
    }
}
