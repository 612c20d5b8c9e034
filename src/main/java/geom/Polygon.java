package geom;

import java.util.List;

/**
 * A shape given by an ordered list of vertices and the edges joining them.
 */
public interface Polygon extends Shape {
    public int vertexCount();

    public List<Point2> vertices();

    public List<Line> edges();
}
