/*
 * Mutable state of one board hold, used by BoardController: the world view to restore at the end,
 * the points compared between snap checks, the point zoomed around, and whether the zoom-in has
 * run.
 */
package app.board;

import app.render.ShapeProvider;

import world.WorldView;

import com.solderio.global.VPos;

public final class DragSession {
    public final WorldView startPos;
    public VPos startPoint;
    public VPos lastPoint;
    public final ShapeProvider node;
    public VPos currentPoint;
    public final TouchItem touch;
    /**
     * Set when the zoom-in animation runs; finishDrag animates back only when this is true.
     */
    public boolean active = false;

    public DragSession(WorldView startPos, VPos startPoint, VPos lastPoint, ShapeProvider node, VPos currentPoint, TouchItem touch) {
        this.startPos = startPos;
        this.startPoint = startPoint;
        this.lastPoint = lastPoint;
        this.node = node;
        this.currentPoint = currentPoint;
        this.touch = touch;
    }
}
