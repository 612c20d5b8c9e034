package geom;

/**
 * A body outline in world coordinates: position, bounds, area, moment of inertia, and the moves
 * and turns applied to it.
 */
public interface Shape {
	double getX();

	double getY();

	Shape copy();

	void translate(Vector direction);

	void rotate(double angleChange);

	double getAngle();

	double getMaxY();

	double getMomentOfInertia();

	double getMinY();

	boolean contains(Point2 point);

	void moveBy(double dx, double dy);

	double getMaxX();

	double getMinX();

	double getArea();

	Point2 getCenter();

	double size();

	// The bounds under the names Kotlin and older callers use.
	default double minX() {
		return getMinX();
	}

	default double maxX() {
		return getMaxX();
	}

	default double minY() {
		return getMinY();
	}

	default double maxY() {
		return getMaxY();
	}
}
