/*
 * Draws a small bar in the top-right corner of the view that shows how far the simulation has run
 * against the level's sensor time. The filled part is drawn first, cut to the clamped ratio and
 * coloured from red to green. The full rectangle is then restored and outlined in black. Both
 * passes use GraphicsUtils.sharedPaint, which is reset before each pass so that settings from one
 * pass do not carry over.
 */
package app.hint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.motion.MotionController;
import app.motion.Simulator;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;

public final class ProgressBar implements CanvasDrawable {
    public final LevelSession game;

    public ProgressBar(LevelSession game) {
        this.game = game;
    }

    @Override
    public final void draw(Canvas canvas) {
        LevelSession game = this.game;
        Simulator simulator = game.host.gameLoop;
        MotionController state = simulator.state;
        // The bar measures the sensor run: simulated time over the level's sensorTime.
        float progressRatio = (float) (state.distance / game.levelInfo.getSensorTime());
        // Only the upper bound is clamped, so any run past the sensor time fills the whole bar.
        float clampedRatio = progressRatio > 1.0f ? 1.0f : progressRatio;
        ViewTransform cameraSettings = game.cameraSettings;
        // The bar spans 2% to 5% of baseHeight vertically and 95% to 99% of viewWidth
        // horizontally.
        float barTop = 0.02f * game.baseHeight;
        float barBottom = game.baseHeight * 0.05f;
        RectF bgRect = new RectF(cameraSettings.viewWidth * 0.95f, barTop, cameraSettings.viewWidth * 0.99f, barBottom);
        float originalRight = bgRect.right;
        float originalLeft = bgRect.left;
        float width = bgRect.width();
        // The right edge is moved in so the same rect serves the fill; it is put back before the
        // border is drawn.
        bgRect.right = originalLeft + clampedRatio * width;
        Path bgPath = MenuUtils.rectPath(bgRect);
        Paint p = GraphicsUtils.sharedPaint;
        p.reset();
        p.setTextAlign(Paint.Align.LEFT);
        float cornerRadius = bgRect.height() / 3f;
        p.setPathEffect(new CornerPathEffect(cornerRadius));
        // The colour shifts linearly with the ratio: at 0.25, red is 191, green is 63 and blue is
        // always 0.
        float f5 = 1.0f - clampedRatio;
        int r3 = (int) ((f5 > 1.0f ? 1.0f : f5) * 255);
        int g = (int) (clampedRatio * 255);
        int b = (int) (255 * 0.0f);
        p.setColor(Color.rgb(r3, g, b));
        canvas.drawPath(bgPath, p);
        bgRect.right = originalRight;
        Path borderPath = MenuUtils.rectPath(bgRect);
        p.reset();
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        float f6 = bgRect.height();
        p.setPathEffect(new CornerPathEffect(f6 / 3f));
        p.setColor(GraphicsUtils.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0f);
        canvas.drawPath(borderPath, p);
    }
}
