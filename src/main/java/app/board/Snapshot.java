/*
 * Immutable record of a node with a shape and x, y coordinates.
 */
package app.board;

import app.render.ShapeProvider;

import geom.Shape;

public final class Snapshot {
    public final double x;
    public final double y;
    /**
     * Holds a Shape, taken as given at construction.
     */
    public final Shape transform;
    public final ShapeProvider node;

    public Snapshot(double x, double y, Shape transform, ShapeProvider node) {
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.node = node;
    }
}
