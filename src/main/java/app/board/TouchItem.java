/*
 * Per-touch record of the node being handled, its initial path vector and start time, plus mutable
 * state updated during the touch. pose starts equal to path and pendingPath starts as null.
 * BoardController adds zoom corrections into pendingPath and later undoes them.
 */
package app.board;

import app.render.ShapeProvider;

import geom.CartesianVector;
import geom.Vector;

public final class TouchItem implements Selectable  {
    public final ShapeProvider node;
    /**
     * Sum of view corrections applied while zoomed in; null until the first correction.
     */
    public CartesianVector pendingPath;
    public final CartesianVector path;
    public final long startTime;
    public long lastTime;
    public boolean locked;
    public Vector pose;
    public Double score;

    public TouchItem(ShapeProvider node, CartesianVector path, long startTime) {
        // lastTime is stamped with the wall clock at construction, independently of the startTime
        // passed in.
        long now = System.currentTimeMillis();
        this.node = node;
        this.path = path;
        this.startTime = startTime;
        this.lastTime = now;
        this.score = null;
        this.locked = false;
        this.pose = path;
        this.pendingPath = null;
    }

    @Override
    public final ShapeProvider getNode() {
        return this.node;
    }

    @Override
    public final void setScore(Double score) {
        this.score = score;
    }

    @Override
    public final Double getScore() {
        return this.score;
    }

    @Override
    public final void setPose(Vector pose) {
        this.pose = pose;
    }

    @Override
    public final Vector getPose() {
        return this.pose;
    }
}
