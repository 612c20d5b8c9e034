/*
 * Draws a face on a canvas: a translucent white disc with a red outline, two red eye rings and a
 * red mouth curve whose ends bend downward. Its size and vertical place come from the current
 * level session's zoom and base height, scaled by the size holder and anim spec passed in. Timing
 * runs from construction, so each new instance restarts the fade and the mouth animation.
 */
package app.motion;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.hint.AnimSpec;
import app.hint.CanvasDrawable;
import app.hint.MenuUtils;
import app.hint.SizeHolder;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;

public final class CursorPainter implements CanvasDrawable {

    /**
     * Wall-clock millis at construction; both the alpha and the mouth bend are measured from it.
     */
    public final long startTime;
    public final SizeHolder platform;
    public final AnimSpec cursorPosition;

    public CursorPainter(SizeHolder size, AnimSpec animSpec) {
        this.platform = size;
        this.cursorPosition = animSpec;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public final void draw(Canvas canvas) {
        float fade;
        float mouthProgress;
        LevelSession currentLevelState = LevelProgress.currentLevelState();
        float zoom = currentLevelState.zoom;
        float centerX = 0.5f * zoom;
        float centerY = this.cursorPosition.size * currentLevelState.baseHeight;
        float value = zoom * this.platform.value;
        // The radius grows with zoom and the holder's value and shrinks as MenuUtils.computeScale
        // grows; the outline, eyes and mouth are all sized as fractions of it.
        float radius = value / MenuUtils.computeScale(currentLevelState);
        long start = this.startTime;
        // Fades in over the first 700 ms, with a short pulse from 500 ms on.
        if (GraphicsUtils.isExpired(start, 700L)) {
            fade = 1.0f;
        } else {
            long elapsed = System.currentTimeMillis() - start;
            if (500L <= elapsed && elapsed < 701L) {
                // Worked values: at 300 ms fade is 1.0 (alpha 60), at 500 ms it peaks at 1 +
                // 200/300 ≈ 1.67 (alpha 100), and it falls back to 1.0 at 700 ms.
                fade = (((float) Math.abs((System.currentTimeMillis() - start) - 700L)) / 300.0f) + 1.0f;
            } else {
                fade = ((float) (System.currentTimeMillis() - start)) / 300.0f;
            }
        }
        Paint paint = GraphicsUtils.sharedPaint;
        // GraphicsUtils' paint is shared, so it is reset before each setup instead of relying on
        // its current state; the first circle uses the default fill style, the second the stroke
        // set below.
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(GraphicsUtils.WHITE);
        paint.setAlpha((int) (((float) 60) * fade));
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(200, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.08f * radius);
        canvas.drawCircle(centerX, centerY, radius, paint);
        float leftEyeX = centerX - (0.4f * radius);
        float rightEyeX = centerX + (0.4f * radius);
        float eyeY = centerY - (0.2f * radius);
        float eyeRadius = 0.1f * radius;
        canvas.drawCircle(leftEyeX, eyeY, eyeRadius, paint);
        canvas.drawCircle(rightEyeX, eyeY, eyeRadius, paint);
        // Progress reaches 0 at 300 ms and 1 at 1500 ms: at 900 ms it is 0.5, so the bend is 0.075
        // of the radius, and later values are held at 1.
        float rawProgress = ((float) (System.currentTimeMillis() - start - 300)) / 1200.0f;
        if (rawProgress > 1.0f) {
            mouthProgress = 1.0f;
        } else {
            mouthProgress = rawProgress;
        }
        float mouthY = centerY + (0.2f * radius);
        float mouthBend = mouthProgress * (0.15f * radius);
        Path path = GraphicsUtils.sharedPath;
        path.reset();
        float mouthHalfWidth = radius * 0.3f;
        path.moveTo(centerX - mouthHalfWidth, mouthY + mouthBend);
        path.quadTo(centerX, mouthY - mouthBend, centerX + mouthHalfWidth, mouthY + mouthBend);
        canvas.drawPath(path, paint);
    }
}
