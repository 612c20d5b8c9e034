/*
 * Draws a pulsing circular marker with a right-pointing double chevron, and runs a stored action
 * on update. draw squashes the circle with a canvas scale about a fixed screen pivot and restores
 * the canvas. It then draws two chevrons whose spread and horizontal offset follow the same time
 * wave. When the menu flag is set, drawChevron first draws four diagonally shifted copies of the
 * arms through drawTick in a black outline paint. hitTest treats the marker as a disc of its
 * current radius.
 */
package app.hint;

import app.game.RateDialogAction;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import geom.Point2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class CrossMarker extends CircleNode {
    public final RateDialogAction action;
    /**
     * Returned by getRadiusScale. centerRatio and baseRatio are returned as the width and height
     * ratios, and they also place the pulse pivot in draw.
     */
    public final float armRatio;
    public final float baseRatio;
    public final float centerRatio;
    public final LevelSession host;

    public CrossMarker(LevelSession levelSession, RateDialogAction action) {
        this.host = levelSession;
        this.action = action;
        this.armRatio = 0.04f;
        this.centerRatio = 0.5f;
        this.baseRatio = 0.74f;
    }

    // Draws one chevron; with the flag set, shifted copies in the outline paint go underneath first.
    public static final void drawChevron(CrossMarker crossMarker, Canvas canvas, float spread, Paint outlinePaint, Paint linePaint, float offsetX) {
        // The outline copies are offset by 4% of the radius along opposite diagonals, so they show
        // around the colored arms drawn afterwards. For example, radius 50 gives shifts of plus or
        // minus 2 px.
        if (MenuUtils.isFlagSet()) {
            float shift = crossMarker.getRadius() * 0.04f;
            float negativeShift = -shift;
            drawTick(canvas, offsetX, crossMarker, spread, outlinePaint, true, shift, negativeShift);
            drawTick(canvas, offsetX, crossMarker, spread, outlinePaint, true, negativeShift, shift);
            drawTick(canvas, offsetX, crossMarker, spread, outlinePaint, false, negativeShift, negativeShift);
            drawTick(canvas, offsetX, crossMarker, spread, outlinePaint, false, shift, shift);
        }
        // The arms meet at a tip r/1.5 right of the center plus offsetX, split by plus or minus
        // r/30. They end at that center x, with y moved by r/2 plus spread. For r = 30 the tip is
        // 20 px right, and the arm ends are 15 + spread px above and below.
        canvas.drawLine((crossMarker.getRadius() / 1.5f) + (crossMarker.getCenterX() + offsetX), (crossMarker.getRadius() / 30) + crossMarker.getCenterY(), (crossMarker.getCenterX() + offsetX) - (crossMarker.getRadius() * 0.0f), (crossMarker.getCenterY() - (crossMarker.getRadius() / 2)) - spread, linePaint);
        canvas.drawLine((crossMarker.getRadius() / 1.5f) + (crossMarker.getCenterX() + offsetX), crossMarker.getCenterY() - (crossMarker.getRadius() / 30), (crossMarker.getCenterX() + offsetX) - (crossMarker.getRadius() * 0.0f), ((crossMarker.getRadius() / 2) + crossMarker.getCenterY()) + spread, linePaint);
    }

    /**
     * Repeats one arm of drawChevron shifted by (dx, dy). upper picks the arm ending above the
     * center; otherwise it draws the arm ending below.
     */
    public static final void drawTick(Canvas canvas, float offsetX, CrossMarker crossMarker, float spread, Paint paint, boolean upper, float dx, float dy) {
        if (upper) {
            canvas.drawLine((crossMarker.getCenterX() + offsetX) + (crossMarker.getRadius() / 1.5f) + dx, crossMarker.getCenterY() + (crossMarker.getRadius() / 30) + dy, ((crossMarker.getCenterX() + offsetX) - (crossMarker.getRadius() * 0.0f)) + dx, ((crossMarker.getCenterY() - (crossMarker.getRadius() / 2)) - spread) + dy, paint);
        } else {
            canvas.drawLine((crossMarker.getCenterX() + offsetX) + (crossMarker.getRadius() / 1.5f) + dx, (crossMarker.getCenterY() - (crossMarker.getRadius() / 30)) + dy, ((crossMarker.getCenterX() + offsetX) - (crossMarker.getRadius() * 0.0f)) + dx, ((crossMarker.getCenterY() + (crossMarker.getRadius() / 2)) + spread) + dy, paint);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.save();
        // The horizontal scale is 1 + 0.1 times the wave value, and the vertical scale is its
        // reciprocal, which keeps the area constant. A wave value of 0.5 gives 1.05 wide and about
        // 0.952 tall.
        float triangleWave = (GraphicsUtils.triangleWave(800, System.currentTimeMillis()) * 0.1f) + 1.0f;
        float pivotX = this.host.zoom * this.centerRatio;
        float pivotRatio = this.baseRatio;
        LevelSession levelSession = this.host;
        // The pivot is zoom * centerRatio across and baseHeight * baseRatio down. The restore
        // below keeps the chevrons out of this scale.
        canvas.scale(triangleWave, 1 / triangleWave, pivotX, levelSession.baseHeight * pivotRatio);
        CircleNode.drawDefault(this, canvas, MenuUtils.isFlagSet(), 6);

        drawOutline(canvas, true);
        canvas.restore();
        Paint paint;
        if (MenuUtils.isFlagSet()) {
            // The shared paint is reset before use. The color is white when selected, red when
            // highlighted and grey otherwise.
            Paint paint2 = GraphicsUtils.sharedPaint;
            paint2.reset();
            paint2.setTextAlign(Paint.Align.LEFT);
            paint2.setAntiAlias(true);
            if (this.selected) {
                paint2.setColor(Color.rgb(255, 255, 255));
            } else if (isHighlighted()) {
                paint2.setColor(GraphicsUtils.RED);
            } else {
                paint2.setColor(Color.rgb(200, 200, 200));
            }

            paint2.setStyle(Paint.Style.FILL);
            paint2.setStrokeWidth(getRadius() * 0.1f);
            paint = paint2;

        } else {
            // Without the flag, the node's stroke paint is used and gets a blur filter when
            // selected.
            paint = getStrokePaint();
            if (this.selected) {
                paint.setMaskFilter(MenuUtils.createBlurFilter());
            }

        }
        Paint outlinePaint = new Paint();
        outlinePaint.setColor(GraphicsUtils.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(getRadius() * 0.03f);
        float triangleWave2 = GraphicsUtils.triangleWave(800, System.currentTimeMillis());
        // At wave 0 the arms spread by an extra 0.006 * zoom and the chevron sits 0.1 r left. At
        // wave 1 the spread is 0 and it sits 0.1 r right.
        float spread = (float) 0.006 * this.host.zoom * (1.0f - triangleWave2);
        float offsetX = getRadius() * (triangleWave2 - 0.5f) * 0.2f;
        drawChevron(this, canvas, spread, outlinePaint, paint, offsetX);
        // The second chevron sits half a radius further left, forming a double arrow.
        drawChevron(this, canvas, spread, outlinePaint, paint, offsetX + -getRadius() / 2);
    }

    @Override
    public final LevelSession getGame() {
        return this.host;
    }

    @Override
    public final float getHeightRatio() {
        return this.baseRatio;
    }

    @Override
    public final float getRadiusScale() {
        return this.armRatio;
    }

    @Override
    public final float getWidthRatio() {
        return this.centerRatio;
    }

    @Override
    public final boolean isRing() {
        return MenuUtils.isFlagSet();
    }

    @Override
    public final boolean hitTest(VPos pos) {
        // The comparison is strict, so a touch exactly on the rim misses.
        return GameUtils.toPoint(pos).distanceTo(new Point2(getCenterX(), getCenterY())) < getRadius();
    }




    @Override
    public final void update() {
        this.action.invoke();
    }
}
