/*
 * Mutable circle with a movable center, a fixed radius and a rotation angle that rotate only
 * records, since the circle's extent does not depend on it. Bounds, area, containment and moment
 * of inertia all derive from the center and the radius.
 */
package geom;

import app.util.SupportUtils;

public final class Circle implements Shape {

	public double x;
	public double y;
	public final double radius;
	public double angle;

	public Circle(double x_, double y_, double radius_) {
		this(x_, y_, radius_, 0.0);
	}

	public Circle(double x_, double y_, double radius_, double angle_) {
		super();
		x = x_;
		y = y_;
		radius = radius_;
		angle = angle_;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public Shape copy() {
		return new Circle(x, y, radius, angle);
	}

	@Override
	public void translate(Vector direction) {
		moveBy(direction.getX(), direction.getY());
	}

	@Override
	public void rotate(double angleChange) {
		// Subtracts the change, the same sign convention CompositeShape.rotate uses for its own
		// angle.
		angle -= angleChange;
	}

	@Override
	public double getAngle() {
		return angle;
	}

	@Override
	public double getMaxY() {
		// All four bounds are center ± radius, whatever the angle.
		return y + radius;
	}

	@Override
	public double getMomentOfInertia() {
		// Uses 2r²/5 with no mass factor and no dependence on position, e.g. radius 5 gives 10.
		return (2 * radius * radius) / 5;
	}

	@Override
	public double getMinY() {
		return y - radius;
	}

	@Override
	public boolean contains(Point2 center) {
		Point2 p = SupportUtils.toPoint(this);
		double dx = center.x - p.x;
		double dy = center.y - p.y;
		// A point exactly on the edge counts as inside because the test uses <=.
		return StrictMath.sqrt(dx * dx + dy * dy) <= radius;
	}

	@Override
	public void moveBy(double dx, double dy) {
		x += dx;
		y += dy;
	}

	@Override
	public double getMaxX() {
		return x + radius;
	}

	@Override
	public double getMinX() {
		return x - radius;
	}

	@Override
	public double getArea() {
		return (radius * radius) * Math.PI;
	}

	@Override
	public Point2 getCenter() {
		return SupportUtils.toPoint(this);
	}

	@Override
	public double size() {
		return SupportUtils.distance(this);
	}

	@Override
	public String toString() {
		return "Circle(radius=" + radius + ", x0=" + x + ", y0=" + y + ", _angle=" + angle + ")";
	}

}
