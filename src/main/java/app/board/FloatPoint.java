/*
 * Immutable float pair; x receives the scroll offset at touch-down.
 */
package app.board;

public final class FloatPoint {

    public final float x;
    public final float y;

    public FloatPoint(float scrollOffset, float y) {
        this.x = scrollOffset;
        this.y = y;
    }
}
