/*
 * Pairs a screen position with a world-space offset point.
 */
package app.board;

import com.solderio.global.VPos;

import geom.Point2;

public final class Hit {
    public final VPos point;
    public final Point2 offset;

    public Hit(VPos point, Point2 offset) {
        this.point = point;
        this.offset = offset;
    }
}
