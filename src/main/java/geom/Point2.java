/*
 * An immutable 2D point with value equality, vector arithmetic against Vector and CartesianVector,
 * and distance and direction queries, plus a kotlinx serializer reached through Companion.
 * Distances and angles use StrictMath, which gives the same bits on every platform.
 */
package geom;

import app.util2.CoreUtils;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class Point2 {
    public static final PointCompanion Companion = new PointCompanion();

    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public CartesianVector vectorTo(Point2 other) {
        return new CartesianVector(other.x - x, other.y - y);
    }

    public double distanceTo(Point2 other) {
        double dx = other.x - x, dy = other.y - y;
        return StrictMath.sqrt(dy * dy + dx * dx);
    }

    public Point2 minus(Vector rhs) {
        return new Point2(this.x - rhs.getX(), this.y - rhs.getY());
    }

    public Point2 plus(Vector rhs) {
        return new Point2(this.x + rhs.getX(), this.y + rhs.getY());
    }

    /**
     * Returns the direction from this point to other in radians, in (-π, π] from the +x axis; from
     * (0,0) to (0,1) that is π/2.
     */
    public double angleTo(Point2 other) {
        return StrictMath.atan2(other.y - y, other.x - x);
    }

    public Point2 shiftX(double _distance) {
        return new Point2(this.x + _distance, this.y);
    }

    public String toString() {
        return "(" + CoreUtils.formatNumber(x) + ", " + CoreUtils.formatNumber(y) + ")";
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof Point2))
            return false;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
        // Double.hashCode, so equal points hash alike.
        if (Double.compare(this.x, ((Point2) object).x) != 0)
            return false;

        return Double.compare(this.y, ((Point2) object).y) == 0;
    }

    // Used by the generated serializer; each bit of seen marks a decoded field.
    public Point2(double x, double y, int seen) {
        // Both low bits must be set: seen = 1 (only x decoded) gives 1 & 3 = 1, so the
        // missing-field exception is thrown.
        if (3 != (seen & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, PointSerializer.descriptor);
        }
        this.x = x;
        this.y = y;
    }

    public int hashCode() {
        int result = Double.hashCode(x);
        result = 31 * result + Double.hashCode(y);
        return result;
    }
}
