/*
 * A polygon of any vertex count that moves as a rigid body. The constructor copies the vertices
 * into mutable points, derives a centroid from the edge midpoints, keeps one centroid-to-vertex
 * vector per vertex, and fixes area and inertia. translate shifts the points and centroid
 * together. rotate turns the stored vectors and rebuilds each vertex from the centroid, so those
 * vectors must stay aligned index by index with points. Vertex and edge lists are rebuilt on every
 * call.
 */
package geom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.SupportUtils;
import app.serial.support.CloseUtils;

public final class RigidPolygon implements Polygon {
    public final ArrayList<MutablePoint> points;
    public double angle;
    public final double area;
    public final double inertia;
    public Point2 centroid;
    public final ArrayList<Vector> centroidVectors;

    public RigidPolygon(List<Point2> vertices) {
        this(vertices, 0.0);
    }

    public RigidPolygon(List<Point2> vertices, double angle) {
        this.angle = angle;
        this.points = new ArrayList<>(vertices.size());
        for (Point2 point : vertices) {
            MutablePoint mutablePoint = new MutablePoint();
            mutablePoint.x = point.x;
            mutablePoint.y = point.y;
            this.points.add(mutablePoint);
        }
        // Fewer than three points throws here, after the copy but before edges, centroid, area or
        // inertia are computed.
        if (vertices.size() < 3) {
            throw new IllegalArgumentException("wrong number of points");
        }
        List<Line> edg = this.edges();
        ArrayList<WeightedCenter> weightedCenters = new ArrayList<>(edg.size());
        for (Line line : edg) {
            weightedCenters.add(new WeightedCenter(line.length(), line.midpoint()));
        }
        // Merge the edge midpoints, weighted by edge length, into one center.
        Iterator<WeightedCenter> iterator = weightedCenters.iterator();
        if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
        }
        // W is the weight merged so far and w the new edge's length; the running centre moves
        // toward the new midpoint by CloseUtils.divideVector(v, W/w + 1), and the weight becomes W
        // + w. For the square (0,0), (2,0), (2,2), (0,2), the four midpoints all weigh 2 and their
        // weighted mean is (1,1).
        WeightedCenter totalCenter = iterator.next();
        while (iterator.hasNext()) {
            WeightedCenter point = iterator.next();
            CartesianVector v = totalCenter.center.vectorTo(point.center);
            CartesianVector cv = CloseUtils.divideVector(v, (totalCenter.weight / point.weight) + 1);
            totalCenter = new WeightedCenter(totalCenter.weight + point.weight,
                    new Point2(totalCenter.center.x + cv.x, totalCenter.center.y + cv.y));
        }
        centroid = totalCenter.center;
        ArrayList<Vector> vectors = new ArrayList<>(vertices.size());
        for (Point2 vertex : vertices) {
            // Built from the constructor's vertices in the same order as points, so entry i
            // belongs to points.get(i).
            vectors.add(centroid.vectorTo(vertex));
        }
        centroidVectors = new ArrayList<>(vectors);
        {
            double a = 0D;
            // Sums the triangles from the centroid to each edge as height times base over two,
            // where height is the centroid's distance to the edge's line. This equals the area
            // when the polygon is convex and contains the centroid; for the square, four edges of
            // 1·2/2 give 4.
            for (Line edge : edges()) {
                double h = edge.perpendicularFoot(centroid).distanceTo(centroid);
                a += h * edge.length() / 2;
            }
            area = a;
        }
        {
            double inertia = 0;
            // dist is the centroid's distance to the edge line, width the edge length, and distA
            // the foot's distance from the edge start. For the square, each edge adds ((1-2)·6·1 +
            // 8 + 6)/12 = 2/3, for a total of 8/3. Divided by area 4 this gives 2/3, matching (w²
            // + h²)/12 for a 2 by 2 rectangle.
            for (Line edge : edges()) {
                Point2 foot = edge.perpendicularFoot(centroid);
                double dist = foot.distanceTo(centroid);
                double width = edge.length();
                double distA = foot.distanceTo(edge.startPoint());
                double scaled = 3 * width * dist;
                inertia += ((distA - width) * (scaled * distA)
                        + (width * width * width * dist + dist * dist * scaled)) / 12;
            }
            this.inertia = inertia / this.area;
        }
    }

    @Override
    public int vertexCount() {
        return this.vertices().size();
    }

    public double centerX() {
        return centroid.x;
    }

    public double centerY() {
        return centroid.y;
    }

    public double minY() {
        double n = Double.POSITIVE_INFINITY;
        for (MutablePoint point : this.points) {
            if (!(point.y > n)) {
                n = point.y;
            }
        }
        return n;
    }

    public double minX() {
        double n = Double.POSITIVE_INFINITY;
        for (MutablePoint point : this.points) {
            if (!(point.x > n)) {
                n = point.x;
            }
        }
        return n;
    }

    public double maxX() {
        double n = Double.NEGATIVE_INFINITY;
        for (MutablePoint point : this.points) {
            if (!(point.x < n)) {
                n = point.x;
            }
        }
        return n;
    }

    public double maxY() {
        double n = Double.NEGATIVE_INFINITY;
        for (MutablePoint point : this.points) {
            if (!(point.y < n)) {
                n = point.y;
            }
        }
        return n;
    }

    public void translate(double x, double y) {
        for (MutablePoint mutablePoint : this.points) {
            mutablePoint.x += x;
            mutablePoint.y += y;
        }
        // The centroid moves with the points, while centroidVectors stay unchanged because they
        // are relative to it.
        this.centroid = new Point2(this.centroid.x + x, this.centroid.y + y);
    }

    @Override
    public void rotate(double angle) {
        int i = 0;
        for (MutablePoint mutablePoint : this.points) {
            int i2 = i + 1;
            // Each stored vector is replaced by one whose angle is reduced by angle, and the
            // vertex is rebuilt from the current centroid, so repeated turns start from the stored
            // vectors rather than from earlier vertex positions.
            this.centroidVectors.set(i, this.centroidVectors.get(i).withAngle(this.centroidVectors.get(i).getAngle() - angle));
            mutablePoint.x = this.centroid.x + this.centroidVectors.get(i).getX();
            mutablePoint.y = this.centroid.y + this.centroidVectors.get(i).getY();
            i = i2;
        }
        this.angle -= angle;
    }

    public double angle() {
        return this.angle;
    }

    @Override
    public List<Point2> vertices() {
        ArrayList<Point2> list = new ArrayList<>(this.points.size());
        for (MutablePoint it : this.points) {
            list.add(new Point2(it.x, it.y));
        }
        return list;
    }

    public Point2 centroid() {
        return centroid;
    }

    @Override
    public Shape copy() {
        ArrayList<Point2> list = new ArrayList<>(points.size());
        for (MutablePoint p : points) {
            list.add(new Point2(p.x, p.y));
        }
        // The copy recomputes centroid, area, inertia and vectors from the current positions,
        // carrying over only angle.
        return new RigidPolygon(list, angle);
    }

    public double area() {
        return area;
    }

    @Override
    public boolean contains(Point2 point) {
        List<Line> edges = this.edges();
        if (edges.isEmpty()) {
            // An empty edge list counts as containing every point. Otherwise the point must lie
            // strictly on the isWithinAngle side of every edge, which holds for interior points
            // only when the vertices run in the order that puts the interior on that side.
            return true;
        }
        for (Line edge : edges) {
            if (edge.isWithinAngle(point)) {
                continue;
            }
            return false;
        }
        return true;
    }

    public double inertia() {
        return inertia;
    }

    public void translateBy(Vector delta) {
        translate(delta.getX(), delta.getY());
    }

    @Override
    public List<Line> edges() {
        List<Point2> vertices = this.vertices();
        int indices = vertices.size() - 1;
        ArrayList<Line> destination = new ArrayList<>(indices + 1);
        // Edge i runs from vertex i to vertex i + 1, and the modulo closes the last edge back to
        // vertex 0; three vertices give 0→1, 1→2, 2→0.
        for (int i = 0; i <= indices; i++) {
            Point2 start = vertices.get(i);
            Point2 end = vertices.get((i + 1) % vertices.size());
            destination.add(new Line(start, end, i));
        }
        return destination;
    }

    @Override
    public double size() {
        return SupportUtils.distance(this);
    }
}
