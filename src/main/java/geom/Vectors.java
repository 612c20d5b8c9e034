/*
 * Static vector helpers. INSTANCE backs Vector.helpers, ZERO is a shared zero vector, polar builds
 * a checked PolarVector, and directionArrow renders a vector as its formatted length plus a
 * direction character.
 */
package geom;

import app.util2.CoreUtils;

public final class Vectors {
	public static final Vectors INSTANCE = new Vectors();
	/**
	 * The pre-seeded caches of 0 mean the zero vector never computes atan2 or sqrt.
	 */
	public static final CartesianVector ZERO = new CartesianVector(0.0, 0.0, 0.0, 0.0);

	public static PolarVector polar(double value_, double angle_) {
		// The check is written as !(value >= 0) so that NaN is rejected along with negative
		// values.
		if (!(value_ >= 0.0)) {
			String lazyMessage = "negative value " + value_;
			throw new IllegalArgumentException(lazyMessage.toString());
		}
		return new PolarVector(value_, angle_);
	}

	// Formatted length followed by an arrow character for the direction sector
	public static String directionArrow(Vector $this$directionArrow) {
		double degs = CoreUtils.radiansToDegrees($this$directionArrow.getAngle());
		// Code 32 stays when no range matches, e.g. a PolarVector whose angle converts to 270
		// degrees. Neighbouring ranges share their endpoints and the first match wins, so exactly
		// 45 degrees takes the 10-to-45 code.
		int symbolCode = 32;
		if (10.0 <= degs && degs <= 45.0) {
			symbolCode = 8663;
		} else {
			if (45.0 <= degs && degs <= 80.0) {
				symbolCode = 8599;
			} else {
				if (80.0 <= degs && degs <= 100.0) {
					symbolCode = 8593;
				} else {
					if (100.0 <= degs && degs <= 135.0) {
						symbolCode = 8598;
					} else {
						if (135.0 <= degs && degs <= 170.0) {
							symbolCode = 8662;
						} else {
							if ((170.0 <= degs && degs <= 180.0) || (-180.0 <= degs && degs <= -170.0)) {
								symbolCode = 8592;
							} else {
								if (-170.0 <= degs && degs <= -135.0) {
									symbolCode = 8665;
								} else {
									if (-135.0 <= degs && degs <= -100.0) {
										symbolCode = 8601;
									} else {
										if (-100.0 <= degs && degs <= -80.0) {
											symbolCode = 8595;
										} else {
											if (-80.0 <= degs && degs <= -45.0) {
												symbolCode = 8600;
											} else {
												if (-45.0 <= degs && degs <= -10.0) {
													symbolCode = 8664;
												} else {
													if (-10.0 <= degs && degs <= 10.0) {
														symbolCode = 8594;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return CoreUtils.formatNumber($this$directionArrow.getValue()) + ((char) symbolCode);
	}

}
