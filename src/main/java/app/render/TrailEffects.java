/*
 * Keeps a static ring of 15 circle snapshots tracing where a round solid has been, and draws them
 * as fading green glows. record advances the shared index and stores the solid's circle once it
 * has moved more than 1.5% of the view width from the latest snapshot. draw paints each snapshot
 * younger than TRAIL_DURATION. All state is static, so every caller feeds and draws the same
 * trail.
 */
package app.render;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.SupportUtils;

import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.ViewTransform;
import com.solderio.global.VPos;

import geom.Circle;

import java.util.ArrayList;

import physics.Solid;

public abstract class TrailEffects {
    public static final long TRAIL_DURATION = 800;
    public static final Snapshot[] trails;
    public static int current;
    public static final ArrayList history;

    static {
        // Slots start with time 0 and a zero circle, so they count as expired until they are first
        // recorded.
        Snapshot[] snap = new Snapshot[15];
        for (int i=0; i<snap.length; i++) {
            Circle circle = new Circle(0.0, 0.0, 0.0);
            Snapshot snapshot = new Snapshot();
            snapshot.time = 0L;
            snapshot.shape = circle;
            snap[i] = snapshot;
        }
        trails = snap;
        history = new ArrayList();
    }


    public static final void draw(Canvas canvas, ViewTransform transform) {
        Snapshot[] snapshots;
        int length;
        Paint paint;
        VPos pos;
        float f;
        long currentTimeMillis = System.currentTimeMillis();
        snapshots = trails;
        length = snapshots.length;
        for (int i0 = 0; i0 < length; i0 = i0 + 1) {
            Snapshot snapshot = snapshots[i0];
            long l = snapshot.time;
            long duration = currentTimeMillis - l;
            if (l > currentTimeMillis - TRAIL_DURATION) {
                // the glow shrinks and fades out over the trail's lifetime
                f = (0.9f - duration * 0.3f / TRAIL_DURATION) * GameUtils.toPixels(snapshot.shape.radius, transform);
                // The radius factor falls from 0.9 to 0.6 of the ball's pixel radius. For example,
                // a 400 ms old snapshot of a 20 px ball gives 0.75 × 20 = 15 px. The result is
                // clamped to at least 1 px.
                if (f < 1.0f) {
                    f = 1.0f;
                }
                double diagonal = 0.70710677f;
                // ti is the pixel size of ballsZWidth times cos 45°, and the screen centre is
                // offset by its negative.
                float ti = GameUtils.toPixels(transform.ballsZWidth * diagonal, transform);
                Circle shape = snapshot.shape;
                VPos screen = GameUtils.toVPos(SupportUtils.toPoint(shape), transform);
                pos = screen.add(-ti);
                paint = GraphicsUtils.sharedPaint;
                // The shared paint is reset first so settings left by other drawing do not carry
                // over. The blur radius is 0.3 of the glow radius.
                paint.reset();
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setMaskFilter(new BlurMaskFilter(f * 0.3f, BlurMaskFilter.Blur.NORMAL));
                paint.setColor(GraphicsUtils.GREEN);
                long full = 100;
                // Alpha falls linearly from 100 to 0 over the trail lifetime, so 400 ms gives 50.
                // It is clamped at 0.
                int alpha = (int) (full - duration * full / TRAIL_DURATION);
                if (alpha < 0) {
                    alpha = 0;
                }
                paint.setAlpha(alpha);
                canvas.drawCircle(pos.x, pos.y, f, paint);
            }
        }
    }

    public static final void record(Solid solid, ViewTransform transform) {
        // Only circle-shaped solids leave a trail.
        if (solid.getShape() instanceof Circle) {
            Snapshot[] snapshots = trails;
            // a new snapshot is stored once the ball has moved far enough from the last one
            if (SupportUtils.toPoint(snapshots[current].shape).distanceTo(solid.getShape().getCenter())
                    > (float) transform.viewWidth * 0.015) {
                // Advancing modulo the array length overwrites the oldest slot. The result of
                // copy() is stored, not the live shape.
                current = (current + 1) % snapshots.length;
                snapshots[current].shape = (Circle) solid.getShape().copy();
                snapshots[current].time = System.currentTimeMillis();
            }
        }
    }

}
