/*
 * Geometry on a directed segment whose endpoints come from four abstract accessors: length,
 * midpoint, slope and direction, intersection with another segment, the foot of a perpendicular,
 * and a side test used by the polygons' contains. The slope-based methods treat a slope above 10^6
 * in magnitude as vertical, because a dx of zero yields an infinite or NaN slope.
 */
package geom;

public abstract class Segment {
    public abstract double startX();

    public abstract double endX();

    public abstract double startY();

    public abstract double endY();

    public final double length() {
        double dx = endX() - startX();
        double dy = endY() - startY();
        return StrictMath.sqrt(dy * dy + dx * dx);
    }

    public final Point2 midpoint() {
        return new Point2((startX() + endX()) / 2, (startY() + endY()) / 2);
    }

    public final double slope() {
        return (endY() - startY()) / (endX() - startX());
    }

    public final double angle() {
        return StrictMath.atan2(endY() - startY(), endX() - startX());
    }

    public final Point2 intersect(Segment other) {
        // Bounding boxes must overlap.
        double maxX = startX() < endX() ? endX() : startX();
        if (maxX < (other.startX() > other.endX() ? other.endX() : other.startX()))
            return null;

        double maxY = startY() < endY() ? endY() : startY();
        if (maxY < (other.startY() > other.endY() ? other.endY() : other.startY()))
            return null;

        double minX = startX() > endX() ? endX() : startX();
        if (minX > (other.startX() < other.endX() ? other.endX() : other.startX()))
            return null;

        double minY = startY() > endY() ? endY() : startY();
        if (minY > (other.startY() < other.endY() ? other.endY() : other.startY()))
            return null;

        double j = slope();
        double k = other.slope();
        // Nearly vertical segments are handled separately; two of them give no point.
        boolean slopeI = Math.abs(j) > 1000 * 1000;
        boolean slopeJ = Math.abs(k) > 1000 * 1000;
        if (!slopeI || !slopeJ) {
            if (slopeI) {
                // This segment is nearly vertical, so the candidate is the other segment's line at
                // x = endX(), kept only when that y lies within this segment's y range.
                double p = other.slope() * (endX() - other.startX()) + other.startY();
                if (!spansX(endX(), other))
                    return null;

                if (!(p <= (startY() < endY() ? endY() : startY())))
                    return null;

                if (!(p >= (startY() > endY() ? endY() : startY())))
                    return null;

                return new Point2(endX(), p);
            }
            if (slopeJ) {
                // Mirror case: this segment's line is evaluated at the other's x and bounded by
                // the other's y range.
                double p = slope() * (other.endX() - startX()) + startY();
                if (!spansX(other.endX(), other))
                    return null;

                if (!(p <= (other.startY() < other.endY() ? other.endY() : other.startY())))
                    return null;

                if (!(p >= (other.startY() > other.endY() ? other.endY() : other.startY())))
                    return null;

                return new Point2(other.endX(), p);
            }
            double p = j - k;
            if (p == 0.0)
                return null;

            // Solves y1 + j(x - x1) = y2 + k(x - x2) for x; for (0,0)–(2,2) and (0,2)–(2,0), j = 1
            // and k = -1 give x = 2/2 = 1, then y = 1.
            double x = ((startX() * j) - (other.startX() * k) + other.startY() - startY()) / p;
            if (!spansX(x, other))
                return null;

            double y = (x - startX()) * j + startY();
            return new Point2(x, y);
        }
        return null;
    }

    /**
     * True only when x lies within the closed x ranges of both this and other; a NaN x fails every
     * comparison and returns false.
     */
    public final boolean spansX(double x, Segment other) {
        double p = startX() > endX() ? endX() : startX();
        double q = startX() < endX() ? endX() : startX();
        if (!(x <= q))
            return false;

        if (!(p <= x))
            return false;

        double r = other.startX() > other.endX() ? other.endX() : other.startX();
        double s = other.startX() < other.endX() ? other.endX() : other.startX();
        if (!(x <= s))
            return false;

        if (!(r <= x))
            return false;

        return true;
    }

    public final Point2 perpendicularFoot(Point2 to) {
        double h = slope();
        // Uses the same vertical threshold as intersect; the foot lies on the infinite line, so it
        // can fall outside the segment.
        if (Math.abs(h) > 1e6) {
            return new Point2(startX(), to.y);
        }
        if (startY() == endY()) {
            return new Point2(to.x, startY());
        }
        // Intersects the segment's line with the perpendicular through to; for (0,0)–(2,2) and to
        // = (2,0), h = 1 and m = -1, so the foot is (1,1).
        double m = -1 / h;
        double x = ((h * startX()) - (m * to.x) + to.y - startY()) / (h - m);
        double y = startY() + h * (x - startX());
        return new Point2(x, y);
    }

    public final boolean isWithinAngle(Point2 other) {
        // Both branches accept exactly the directions from the start that are strictly clockwise
        // of the segment's own direction by less than π; they are split so the range wraps
        // correctly across ±π. A point on the segment's line is rejected. For a = 0 and a point
        // direction of -0.46, angle < a holds.
        double a = angle();
        double angle = StrictMath.atan2(other.y - startY(), other.x - startX());
        if (a > 0) {
            if (!(angle < a))
                return false;

            if (!(angle > a - Math.PI))
                return false;

            return true;
        } else {
            if (angle < a) {
                return true;
            }
            if (angle > a + Math.PI) {
                return true;
            }
            return false;
        }
    }

    /**
     * 0 gives the start, 1 gives the end, and any other value throws IllegalArgumentException.
     */
    public final Point2 pointAt(int which) {
        switch (which) {
            case 0:
                return startPoint();
            case 1:
                return endPoint();
            default:
                throw new IllegalArgumentException();
        }
    }

    public Point2 startPoint() {
        return new Point2(startX(), startY());
    }

    public Point2 endPoint() {
        return new Point2(endX(), endY());
    }
}
