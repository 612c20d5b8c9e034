/*
 * Immutable result of PlacementFactory: topLeft holds the handle position, bottomRight the shape
 * centre and scale the shape's angle, along with the node and shape they were taken from.
 */
package app.board;

import app.render.ShapeProvider;

import geom.Point2;
import geom.Shape;

public final class Placement {
    /**
     * Shared factory instance; its methods are static, so calls go through the class.
     */
    public static final PlacementFactory Companion = new PlacementFactory();
    public final Point2 topLeft;
    public final Point2 bottomRight;
    public final double scale;
    public final ShapeProvider node;
    public final Shape shape;

    public Placement(Point2 topLeft, Point2 bottomRight, double scale, ShapeProvider node, Shape shape) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.scale = scale;
        this.node = node;
        this.shape = shape;
    }
}
