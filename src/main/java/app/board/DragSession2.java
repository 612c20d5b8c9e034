/*
 * Holds the state of one dragged item. Its scene item, shape provider, start time, width and
 * height are fixed at construction, while the pose vector and the nullable score can change later.
 * The Selectable accessors map the score onto progress and the pose onto path, so each getter
 * returns what the matching setter last stored.
 */
package app.board;

import app.game.SceneItem;
import app.render.ShapeProvider;

import geom.CartesianVector;
import geom.Vector;

public final class DragSession2 implements Selectable {

    public final float height;
    public final SceneItem texture;
    public final ShapeProvider shape;
    public final long startTime;
    /**
     * Starts as null and stays null until setScore is called; null is also a legal value to set.
     */
    public Double progress;

    /**
     * Offset that MoveApplier subtracts from the world touch point to decide where the dragged
     * shape's center goes.
     */
    public Vector path;

    public final float width;

    public DragSession2(
            SceneItem texture,
            CartesianVector path,
            ShapeProvider shape,
            long startTime, float width, float height) {
        this.texture = texture;
        this.path = path;
        this.shape = shape;
        this.startTime = startTime;
        this.width = width;
        this.height = height;
        this.progress = null;
    }

    @Override
    public final ShapeProvider getNode() {
        return this.shape;
    }

    @Override
    public final void setScore(Double d) {
        this.progress = d;
    }

    @Override
    public final Double getScore() {
        return this.progress;
    }

    @Override
    public final void setPose(Vector pose) {
        this.path = pose;
    }

    @Override
    public final Vector getPose() {
        return this.path;
    }
}
