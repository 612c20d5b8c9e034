/*
 * Plays a joint breaking apart. The constructor takes the joint's segment ends, stores their
 * view-space midpoint and the slope, and renders two bitmaps through JointPainter, each holding
 * one half of the joint. draw, called once per frame by its owner, places both bitmaps on the
 * midpoint. It then moves them apart along directions either side of the reverse of body, spins
 * them in opposite senses and fades the pair out, all timed from construction.
 */
package app.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.util2.CoreUtils;

import com.solderio.global.BitmapHelper;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.GameUtils;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import geom.Point2;
import geom.Vector;

import kotlin.Pair;

import physics.Joint;

public final class OverlayState {
    public final Joint path;
    public final Vector body;
    public final ViewTransform transform;
    public final long startTime;
    /**
     * Radians of spin per world unit of distance travelled.
     */
    public final double amplitude;
    public final Point2 pointA;
    public final Point2 pointB;
    public final VPos center;
    public final double angle;
    public final Bitmap leftBitmap;
    public final Bitmap rightBitmap;

    public OverlayState(Joint path, Vector body, ViewTransform transform) {
        this.path = path;
        this.body = body;
        this.transform = transform;
        this.startTime = System.currentTimeMillis();
        this.amplitude = 5.0;
        Pair ends = SceneUtils.getSegmentEnds(path);
        this.pointA = (Point2) ends.getFirst();
        this.pointB = (Point2) ends.getSecond();
        double two = 2;
        this.center = GameUtils.toVPos(new Point2((pointB.x + pointA.x) / two, (pointB.y + pointA.y) / two), transform);
        // Negated atan2 of the world slope. JointPainter rotates by its negation to level the
        // joint, and drawBitmapAt rotates by it to restore the slope.
        this.angle = -StrictMath.atan2(pointB.y - pointA.y, pointB.x - pointA.x);
        this.leftBitmap = this.createBitmap(true);
        this.rightBitmap = this.createBitmap(false);
    }

    // The two halves drift apart, turn away from each other and fade out.
    public final void draw(Canvas canvas) {
        Paint paint = GraphicsUtils.sharedPaint;
        // At 1300 ms: progress is 1, distance 0.65 world units, spin 3.25 rad per half, and alpha
        // (1 - 0.7) × 255 = 76. Alpha reaches 0 after about 1857 ms and is clamped there.
        double progress = (double) (System.currentTimeMillis() - this.startTime) / 1300L;
        double distance = progress * 0.65;
        double rotation = this.amplitude * distance;
        float unit = this.transform.toViewWidth(1.0);
        // With body at 3π/4, the halves head along 7π/4 ± π/8; unit converts the world distance to
        // view pixels.
        double direction = this.body.getAngle() + 3.141592653589793;
        double angleSpread = 0.7853981633974483 / 2;
        int alpha = (int) ((1 - progress * 0.7) * 255);
        // The layer applies one alpha to both halves, and restore in finally pops it even if a
        // draw throws.
        canvas.saveLayerAlpha(null, alpha < 0 ? 0 : alpha);

        try {
            Bitmap left = this.leftBitmap;
            double leftAngle = direction - angleSpread;
            double leftX = Math.cos(leftAngle) * distance;
            double scale = unit;
            this.drawBitmapAt(canvas, left, leftX * scale, Math.sin(leftAngle) * distance * scale, rotation);
            Bitmap right = this.rightBitmap;
            double rightAngle = direction + angleSpread;
            this.drawBitmapAt(canvas, right, Math.cos(rightAngle) * distance * scale, Math.sin(rightAngle) * distance * scale, -rotation);
        } finally {
            canvas.restore();
        }
    }

    public final void drawBitmapAt(Canvas canvas, Bitmap bmp, double x, double y, double shift) {
        Matrix matrix = GraphicsUtils.sharedMatrix;
        matrix.reset();
        GraphicsUtils.setTranslation(matrix, this.center);
        // The pre-operations act on the bitmap first: its centre moves to the origin, it rotates
        // by shift plus angle, and it is placed on the midpoint. postTranslate then shifts it by
        // (x, y) along unrotated screen axes.
        matrix.preRotate((float) CoreUtils.radiansToDegrees(shift) + (float) CoreUtils.radiansToDegrees(this.angle));
        matrix.preTranslate(-bmp.getWidth() / 2.0F, -bmp.getHeight() / 2.0F);
        matrix.postTranslate((float) x, (float) y);
        Paint paint = GraphicsUtils.sharedPaint;
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        canvas.drawBitmap(bmp, matrix, paint);
    }

    public final Bitmap createBitmap(boolean isLeft) {
        Paint paint = GraphicsUtils.sharedPaint;
        // Screen rectangle around the segment: the smaller world x goes to toScreenX for left, and
        // the larger world y goes to toScreenY for top.
        RectF rect = new RectF(this.transform.toScreenX(this.pointA.x > this.pointB.x ? this.pointB.x : this.pointA.x), this.transform.toScreenY(this.pointA.y < this.pointB.y ? this.pointB.y : this.pointA.y), this.transform.toScreenX(this.pointA.x < this.pointB.x ? this.pointB.x : this.pointA.x), this.transform.toScreenY(this.pointA.y > this.pointB.y ? this.pointB.y : this.pointA.y));
        float size = this.transform.toViewWidth(this.pointA.distanceTo(this.pointB));
        float xShift = size * 0.3F;
        JointPainter painter = new JointPainter(isLeft, this, rect, size, xShift);
        // A segment 100 view px long gives a 130 × 100 bitmap. Both halves get the same size, so
        // they line up when drawn at one centre.
        return BitmapHelper.createCanvasBitmap(size + xShift, size, "jointAnim", painter);
    }
}
