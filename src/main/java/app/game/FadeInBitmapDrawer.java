/*
 * Draws an icon bitmap that grows from zero to full width over the 500 ms after startTime. The
 * bitmap is centred horizontally and placed about a third of the way down the session view. The
 * shared GraphicsUtils matrix and paint are reset before each use, so state left by other drawers
 * does not carry over.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import app.hint.CanvasDrawable;
import app.hint.MenuUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;

public final class FadeInBitmapDrawer implements CanvasDrawable {
    public final long startTime;
    public final LevelSession view;
    public final IconResource key;

    public FadeInBitmapDrawer(LevelSession levelSession, IconResource key, long startTime) {
        this.view = levelSession;
        this.key = key;
        this.startTime = startTime;
    }

    @Override
    public final void draw(Canvas canvas) {
        LevelSession targetView = this.view;
        Bitmap bitmap = targetView.simulator.level.loadBitmap(this.key, true);

        Matrix cachedMatrix = GraphicsUtils.sharedMatrix;
        cachedMatrix.reset();
        // Progress runs up to 1. For example, 250 ms after startTime gives 0.5, and anything past
        // 500 ms is clamped to 1, so the icon then stays at full size.
        float elapsed = (System.currentTimeMillis() - this.startTime) / 500.0f;
        if (elapsed > 1.0f) {
            elapsed = 1.0f;
        }

        // The full width is 6% of zoom. At zoom 1000 and progress 0.5 the bitmap is 30 wide.
        float targetSize = 0.06f * targetView.zoom * elapsed;

        // Half of the current width, divided by MenuUtils.computeScale, is taken from the view's
        // horizontal middle. The top edge sits at 34% of baseHeight.
        float offsetX = (targetView.zoom * 0.5f) - targetSize / 2 / MenuUtils.computeScale(targetView);
        float offsetY = targetView.baseHeight * 0.34f;
        cachedMatrix.setTranslate(offsetX, offsetY);

        GraphicsUtils.scaleToWidth(cachedMatrix, bitmap, targetSize);

        Paint sharedPaint = GraphicsUtils.sharedPaint;
        sharedPaint.reset();
        Paint.Align alignLeft = Paint.Align.LEFT;
        sharedPaint.setTextAlign(alignLeft);
        sharedPaint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, cachedMatrix, sharedPaint);
    }
}
