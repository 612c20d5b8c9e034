/*
 * A rectangle held as four corner coordinates in order, with side 1→2 as width and side 1→4 as
 * height, also used as a bar whose centre line runs from start() to end(). The constructors fix
 * area, inertia, half-diagonal and the central angle of the first side once; translate and rotate
 * move the corners without changing those values. Vertex and edge lists are built lazily and
 * cached, and each mutator sets both caches to null so the next call rebuilds them.
 */
package geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.SupportUtils;

public final class Rectangle implements Polygon {
    /**
     * rotation is the angle at the centre between the directions to corners 1 and 2, and
     * halfDiagonal is the centre-to-corner distance; rotate rebuilds all four corners from these
     * two values.
     */
    public double x1, y1, x2, y2, x3, y3, x4, y4, rotation, halfDiagonal, area, inertia;
    public List edgeCache, vertexCache;
    // Stored with the level and read back by the level codec.
    public double thickness, offsetX, offsetY;

    public Rectangle(double p, double q, double r, double s, double t,
            double u, double v, double w) {
        x1 = p;
        y1 = q;
        x2 = r;
        y2 = s;
        x3 = t;
        y3 = u;
        x4 = v;
        y4 = w;
        // For a 4 by 2 rectangle: π - 2·atan2(2, 4) ≈ 2.214, half-diagonal √20/2 ≈ 2.236, inertia
        // (16 + 4)/12 ≈ 1.667 per unit mass, area 8.
        rotation = Math.PI - (2 * StrictMath.atan2(height(), width()));
        halfDiagonal = StrictMath.sqrt(height() * height() + width() * width()) / 2;
        inertia = (width() * width() + height() * height()) / 12;
        area = width() * height();
        vertexCache = null;
        edgeCache = null;
    }

    public Rectangle(int p, int q, int r, int s, double t) {
        this((double) p,(double) q,r,s,t);
    }

    public Rectangle(double p, double q, double r, double s, double t) {
        // Corner 1 is (p, q); corner 2 lies r along angle t, corner 4 lies s along t - π/2, and
        // corner 3 adds both offsets. For p = q = 0, r = 4, s = 2, t = 0 the corners are (0,0),
        // (4,0), (4,-2), (0,-2).
        this(
                p,
                q,
                p + r * StrictMath.cos(t),
                q + r * StrictMath.sin(t),
                p + r * StrictMath.cos(t) + s * StrictMath.cos(t - StrictMath.PI / 2),
                q + r * StrictMath.sin(t) + s * StrictMath.sin(t - StrictMath.PI / 2),
                p + s * StrictMath.cos(t - StrictMath.PI / 2),
                q + s * StrictMath.sin(t - StrictMath.PI / 2));
        // The size checks follow the delegation because Java requires this(...) first, so a zero
        // or negative side throws only after the corners are computed.
        if (!(r > 0))
            throw new IllegalArgumentException("Failed requirement.");

        if (!(s > 0))
            throw new IllegalArgumentException("Failed requirement.");

    }

    @Override
    public int vertexCount() {
        return 4;
    }

    public Point2 centroid() {
        return SupportUtils.toPoint(this);
    }

    @Override
    public double size() {
        return SupportUtils.distance(this);
    }

    public double centerX() {
        return (x1 + x3) / 2;
    }

    public double centerY() {
        return (y1 + y3) / 2;
    }

    public void translateBy(Vector delta) {
        translate(delta.getX(), delta.getY());
    }

    @Override
    public Shape copy() {
        // The copy reuses the cached lists; since mutators replace a cache with null instead of
        // editing it, moving either rectangle leaves the other's lists untouched.
        Rectangle copy = new Rectangle(x1, y1, width(), height(), angle());
        copy.edgeCache = edgeCache;
        copy.vertexCache = vertexCache;
        return copy;
    }

    public double angle() {
        return StrictMath.atan2(y2 - y1, x2 - x1);
    }

    @Override
    public void rotate(double angle) {
        Point2 center = SupportUtils.toPoint(this);
        // lineAngle is the centre-to-corner-1 direction. The corners sit at offsets 0, rotation, π
        // and π + rotation below it, and subtracting angle turns all four toward smaller atan2
        // angles. In the 4 by 2 example, 2.678 - 2.214 = 0.464, the direction from the centre to
        // (4,0).
        double lineAngle = StrictMath.atan2(y1 - center.y, x1 - center.x);
        x1 = center.x + halfDiagonal * StrictMath.cos(lineAngle - angle);
        y1 = center.y + halfDiagonal * StrictMath.sin(lineAngle - angle);
        x2 = center.x + halfDiagonal * StrictMath.cos(lineAngle - rotation - angle);
        y2 = center.y + halfDiagonal * StrictMath.sin(lineAngle - rotation - angle);
        x3 = center.x + halfDiagonal * StrictMath.cos(lineAngle - Math.PI - angle);
        y3 = center.y + halfDiagonal * StrictMath.sin(lineAngle - Math.PI - angle);
        x4 = center.x + halfDiagonal * StrictMath.cos(Math.PI - rotation + lineAngle - angle);
        y4 = center.y + halfDiagonal * StrictMath.sin(Math.PI - rotation + lineAngle - angle);
        vertexCache = null;
        edgeCache = null;
    }

    public double width() {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return StrictMath.sqrt(dy * dy + dx * dx);
    }

    public double height() {
        double dx = x4 - x1;
        double dy = y4 - y1;
        return StrictMath.sqrt(dy * dy + dx * dx);
    }

    public Point2 firstCorner() {
        return new Point2(x1, y1);
    }

    public Point2 secondCorner() {
        return new Point2(x2, y2);
    }

    /**
     * Start of the centre line of a bar (a joint piece): the midpoint of edge 4→1. A bar built from
     * pt1 to pt2 (corner 1 = pt1 shifted by half the thickness to the left) starts at pt1.
     */
    public Point2 start() {
        return new Point2(getStartX(), getStartY());
    }

    /** End of the bar's centre line: the midpoint of edge 2→3. */
    public Point2 end() {
        return new Point2(getEndX(), getEndY());
    }

    public double getStartX() {
        return (x1 + x4) / 2;
    }

    public double getStartY() {
        return (y1 + y4) / 2;
    }

    public double getEndX() {
        return (x2 + x3) / 2;
    }

    public double getEndY() {
        return (y2 + y3) / 2;
    }

    /** The bar's thickness: the side across its centre line. */
    public double thickness() {
        return height();
    }

    /** The bar's length along its centre line. */
    public double length() {
        return width();
    }

    @Override
    public List<Point2> vertices() {
        // The first call builds and stores the four corners in order; later calls return the same
        // list until a mutator clears it.
        return vertexCache == null ?
                (vertexCache = Arrays.asList(firstCorner(), secondCorner(), new Point2(x3, y3), new Point2(x4, y4)))
                : vertexCache;
    }

    public double area() {
        return area;
    }

    public double minY() {
        double a = y1;
        if (a > y2)
            a = y2;

        if (a > y3)
            a = y3;

        if (a > y4)
            a = y4;

        return a;
    }

    public double minX() {
        double a = x1;
        if (a > x2)
            a = x2;

        if (a > x3)
            a = x3;

        if (a > x4)
            a = x4;

        return a;
    }

    public double maxX() {
        double a = x1;
        if (a < x2)
            a = x2;

        if (a < x3)
            a = x3;

        if (a < x4)
            a = x4;

        return a;
    }

    public double maxY() {
        double a = y1;
        if (a < y2)
            a = y2;

        if (a < y3)
            a = y3;

        if (a < y4)
            a = y4;

        return a;
    }

    public void translate(double x, double y) {
        x1 += x;
        y1 += y;
        x2 += x;
        y2 += y;
        x3 += x;
        y3 += y;
        x4 += x;
        y4 += y;
        vertexCache = null;
        edgeCache = null;
    }

    @Override
    public boolean contains(Point2 point) {
        // A point counts as inside only when it lies strictly on the isWithinAngle side of all
        // four edges. With corners (0,0), (4,0), (4,-2), (0,-2), the point (2,-1) passes every
        // edge, while (2,0), on the first edge, fails.
        for (Line seg : edges()) {
            if (!seg.isWithinAngle(point))
                return false;
        }
        return true;
    }

    public double inertia() {
        return inertia;
    }

    @Override
    public List<Line> edges() {
        // Edges run 1→2, 2→3, 3→4 and 4→1 with indices 0 to 3, so edge 3 closes the loop back to
        // corner 1.
        return edgeCache == null ? (edgeCache = Arrays.asList(
                new Line(x1, y1, x2, y2, 0),
                new Line(x2, y2, x3, y3, 1),
                new Line(x3, y3, x4, y4, 2),
                new Line(x4, y4, x1, y1, 3))) : edgeCache;
    }

    @Override
    public String toString() {
        ArrayList<String> parts = new ArrayList<>();
        for (Line edge : this.edges()) {
            parts.add(edge.startPoint().toString());
        }
        return "Rect " + String.join(", ", parts);
    }
}
