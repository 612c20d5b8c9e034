/*
 * Vector with public mutable x and y that start at zero. Its angle and length are recomputed on
 * every call instead of cached, since the components may change between calls. Unlike
 * CartesianVector, it does not reject NaN components.
 */
package geom;

import app.serial.support.CloseUtils;


public final class MutableVector implements Vector2 {
	public double x = 0.0;
	public double y = 0.0;

	@Override
	public PolarVector scaleTo(double length) {
		return CloseUtils.scaleTo(this, length);
	}

	@Override
	public CartesianVector plus(Vector other) {
		return CloseUtils.addVectors(this, other);
	}

	@Override
	public PolarVector withAngle(double angle_) {
		return Vector.helpers.polar(getValue(), angle_);
	}

	@Override
	public double getAngle() {
		// A zero vector gives atan2(0, 0) = 0.
		return StrictMath.atan2(y, x);
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public CartesianVector normalized() {
		return CloseUtils.copyVector(this);
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getValue() {
		return StrictMath.sqrt(y * y + x * x);
	}

	@Override
	public String toString() {
		return Vector.helpers.directionArrow(this);
	}

}
