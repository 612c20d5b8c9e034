/*
 * Immutable vector stored as a length and an angle. Its x and y components are computed lazily and
 * cached in nullable Double fields, where null means not yet computed. plus and normalized build
 * CartesianVector instances from those components.
 */
package geom;

import app.serial.support.CloseUtils;
import app.util2.CoreUtils;

public final class PolarVector implements Vector {
	public final double value;
	public final double angle;
	public Double cachedX;
	public Double cachedY;

	public PolarVector(double value_, double angle_) {
		this(value_, angle_, null, null);
	}

	/**
	 * Non-null cx and cy are returned as the components without being checked against value and
	 * angle. A negative value is not rejected here, unlike in Vectors.polar.
	 */
	public PolarVector(double value_, double angle_, Double cx, Double cy) {
		super();
		value = value_;
		angle = angle_;
		cachedX = cx;
		cachedY = cy;
	}

	@Override
	public PolarVector scaleTo(double length) {
		return CloseUtils.scaleTo(this, length);
	}

	@Override
	public CartesianVector plus(Vector other) {
		return new CartesianVector(getX() + other.getX(), getY() + other.getY());
	}

	@Override
	public PolarVector withAngle(double angle_) {
		// Goes through Vectors.polar, so a negative stored value throws here.
		return Vector.helpers.polar(getValue(), angle_);
	}

	@Override
	public double getAngle() {
		return angle;
	}

	@Override
	public double getX() {
		Double x = cachedX;
		if (x == null) {
			// Example: value 2 at angle 0 gives x = 2, which is then stored in cachedX.
			x = StrictMath.cos(angle) * value;
		}
		cachedX = x;
		return x;
	}

	@Override
	public CartesianVector normalized() {
		return new CartesianVector(getX(), getY());
	}

	@Override
	public double getY() {
		Double y = cachedY;
		if (y == null) {
			y = StrictMath.sin(angle) * value;
		}
		cachedY = y;
		return y;
	}

	@Override
	public double getValue() {
		return value;
	}

	public PolarVector mirrored() {
		return new PolarVector(value, CoreUtils.shiftAngle(angle));
	}

	public Vector withLength(double value) {
		Vector vector;
		// Example: -2 becomes length 2, with the angle passed through CoreUtils.shiftAngle, the
		// same transform mirrored uses.
		if (value < 0) {
			vector = new PolarVector(-value, CoreUtils.shiftAngle(angle));
		} else {
			vector = new PolarVector(value, angle);
		}
		return vector;
	}

	@Override
	public String toString() {
		return Vector.helpers.directionArrow(this);
	}
}
