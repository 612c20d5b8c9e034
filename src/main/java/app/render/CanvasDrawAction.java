/*
 * Runs one of three canvas draws, chosen by an integer mode; what the target and the scale mean
 * depends on that mode. Mode 0 draws a fixed icon through the shared matrix and paint. Mode 1
 * draws an icon chosen by size, scaled to a square. Any other mode redraws the game view and then
 * draws the board under a uniform scale.
 */
package app.render;

import app.game.GameView;
import app.imagecache.LevelList;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.ImageCache;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CanvasDrawAction implements Function1 {
    public final int mode;
    public final float scale;
    public final Object target;

    @Override
    public final Object invoke(Object o) {
        Canvas canvas = (Canvas) o;
        // The target must be an ImageCache for modes 0 and 1 and a LevelList for any other mode; a
        // mismatch throws ClassCastException at the cast.
        switch (this.mode) {
            case 0:
                Bitmap bitmap = ImageCache.getBitmap((ImageCache) this.target, IconResource.X);
                Matrix sharedMatrix = GraphicsUtils.sharedMatrix;
                // The matrix and paint are shared static objects, so both are reset first to drop
                // whatever state earlier users left on them.
                sharedMatrix.reset();
                GraphicsUtils.scaleUniform(sharedMatrix, this.scale, 334);
                Paint sharedPaint = GraphicsUtils.sharedPaint;
                sharedPaint.reset();
                sharedPaint.setTextAlign(Paint.Align.LEFT);
                sharedPaint.setAntiAlias(true);
                canvas.drawBitmap(bitmap, sharedMatrix, sharedPaint);
                break;
            case 1:
                IconResource icon = BoardRenderer.getGroupForSize(this.scale);
                Bitmap bm = ImageCache.getBitmap(((ImageCache) this.target), icon);
                Matrix matrixScaleToSize = new Matrix();
                GraphicsUtils.scaleToSize(matrixScaleToSize, bm, this.scale, this.scale);
                canvas.drawBitmap(bm, matrixScaleToSize, null);
                break;
            default:
                GameView surfaceView = ((LevelList) this.target).context.host.gameView;
                surfaceView.drawFrame(true);

                Matrix matrix = new Matrix();
                float scale = this.scale;
                matrix.setScale(scale, scale);
                // setMatrix replaces any transform already on the canvas, so the board is drawn in
                // units multiplied by the scale.
                canvas.setMatrix(matrix);
                LevelSession context = ((LevelList) this.target).context;
                ViewTransform viewTransform = context.cameraSettings;
                // A zero or negative view height skips the board draw.
                if (viewTransform.viewHeight > 0.0f) {
                    BoardRenderer.drawFrame(canvas, context);
                }
        }

        return Unit.INSTANCE;
    }

    public CanvasDrawAction(Object obj, float f, int i) {
        this.mode = i;
        this.target = obj;
        this.scale = f;
    }

}
