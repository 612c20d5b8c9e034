/*
 * Draws a held bitmap onto the Canvas it is invoked with and returns Unit. Mode 0 resets the
 * shared matrix and lets scaleToWidth size the bitmap from scale; any other mode builds a fresh
 * matrix scaled uniformly by scale in both axes.
 */
package app.render;

import com.solderio.global.GraphicsUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BitmapDrawAction implements Function1 {
    public final int mode;
    public final Bitmap bitmap;

    public final float scale;

    public BitmapDrawAction(Bitmap bitmap, float scale, int mode) {
        this.mode = mode;
        this.bitmap = bitmap;
        this.scale = scale;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Canvas canvas = (Canvas) obj;
        switch (mode) {
            case 0:
                // The shared matrix is reset first because ParticleRenderer also reuses it, and
                // leftover transforms would distort this draw.
                Matrix matrix = GraphicsUtils.sharedMatrix;
                matrix.reset();
                Bitmap bitmap = this.bitmap;
                GraphicsUtils.scaleToWidth(matrix, bitmap, this.scale);
                canvas.drawBitmap(bitmap, matrix, null);
                return Unit.INSTANCE;
            default:
                Matrix matrix2 = new Matrix();
                float scale = this.scale;
                matrix2.preScale(scale, scale);
                canvas.drawBitmap(this.bitmap, matrix2, null);
                return Unit.INSTANCE;
        }
    }
}
