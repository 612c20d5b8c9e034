package geom;

public interface Vector {
	/**
	 * Shared Vectors instance through which implementations call polar and directionArrow.
	 */
	Vectors helpers = Vectors.INSTANCE;

	double getX();

	double getY();

	double getValue();

	double getAngle();

	PolarVector scaleTo(double length);

	PolarVector withAngle(double angle_);

	CartesianVector normalized();

	CartesianVector plus(Vector other);

	/** The vector of the given length and direction (Vectors.polar), as Kotlin callers name it. */
	static PolarVector polar(double value_, double angle_) {
		return Vectors.polar(value_, angle_);
	}
}
