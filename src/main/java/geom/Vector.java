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
}
