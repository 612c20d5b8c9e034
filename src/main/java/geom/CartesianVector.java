/*
 * Immutable 2D vector stored as x and y. Its angle and length are computed lazily and cached in
 * mutable fields, where NaN means not yet computed. The constructor rejects NaN components and
 * logs infinite ones without throwing. Scaling, adding, copying and length limiting are delegated
 * to CloseUtils, while withAngle goes through Vectors.polar using the cached length.
 */
package geom;

import app.serial.support.CloseUtils;
import world.LoggerHolder;

public final class CartesianVector implements Vector2 {
	public final double x;
	public final double y;
	/**
	 * NaN marks a value that has not been computed yet; the four-argument constructor lets callers
	 * pre-seed both caches, as Vectors.ZERO does.
	 */
	public double angleCache;
	public double lengthCache;

	public CartesianVector(double x_, double y_) {
		this(x_, y_, Double.NaN, Double.NaN);
	}

	/**
	 * Infinite components are logged with a stack trace but still accepted; only a NaN in either
	 * coordinate throws, and it does so after logging.
	 */
	public CartesianVector(double x_, double y_, double _angle, double _value) {
		super();
		x = x_;
		y = y_;
		angleCache = _angle;
		lengthCache = _value;
		boolean a = x_ == Double.POSITIVE_INFINITY || x_ == Double.NEGATIVE_INFINITY || Double.isNaN(x_);
		boolean b = y_ == Double.POSITIVE_INFINITY || y_ == Double.NEGATIVE_INFINITY || Double.isNaN(y_);
		if (a || b) {
			LoggerHolder.logger.logError("GVector init, " + x_ + ", " + y_, new Exception());
			if (Double.isNaN(x_)) {
				throw new IllegalArgumentException("GVector init x is nan");
			}
			if (Double.isNaN(y_)) {
				throw new IllegalArgumentException("GVector init y is nan");
			}
		}
	}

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
		// Example: (0, 1) computes atan2(1, 0) = π/2 once, stores it in angleCache and returns the
		// stored value on later calls.
		double _a = angleCache;
		if (Double.isNaN(_a)) {
			double x = this.x;
			double y = this.y;
			_a = StrictMath.atan2(y, x);
			if (Double.isNaN(_a)) {
				String lazyMessage = "GVectorXY.angle " + x + ", " + y;
				throw new IllegalArgumentException(lazyMessage.toString());
			}
			angleCache = _a;
		}
		return _a;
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

	public double componentAlong(double angle) {
		return CloseUtils.componentAlong(this, angle);
	}

	public double projectionOn(CartesianVector direction) {
		// Scalar projection: the dot product divided by the direction's length, e.g. (3, 4) on (2,
		// 0) gives 6 / 2 = 3; a zero-length direction yields an infinite or NaN result instead of
		// throwing.
		return (getX() * direction.x
				+ getY() * direction.y)
				/ direction.getValue();
	}

	public CartesianVector limitLength(double maxValue) {
		Vector2 vector;
		// A vector no longer than maxValue is returned as this same instance.
		if (getValue() > maxValue) {
			vector = CloseUtils.withLength(this, maxValue);
		} else {
			vector = this;
		}
		return (CartesianVector) vector;
	}

	@Override
	public double getValue() {
		// Example: (3, 4) gives sqrt(16 + 9) = 5, which is stored in lengthCache for later calls.
		double _v = lengthCache;
		if (Double.isNaN(_v)) {
			double x = this.x;
			double y = this.y;
			_v = StrictMath.sqrt(y * y + x * x);
			if (Double.isNaN(_v)) {
				String lazyMessage = "GVectorXY.value " + x + ", " + y;
				throw new IllegalArgumentException(lazyMessage.toString());
			}
			lengthCache = _v;
		}
		return _v;
	}

	@Override
	public String toString() {
		return Vector.helpers.directionArrow(this);
	}
}
