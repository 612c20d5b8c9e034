/*
 * Drawing helpers: colour arithmetic on packed ARGB ints, pixel access on row-ordered int arrays,
 * wall-clock timing checks, matrix scaling, and scaled textures and repeating shaders.
 * sharedPaint, sharedMatrix and sharedPath are single static objects. The texture and shader
 * helpers reset and overwrite sharedMatrix, so a caller must be done with it before calling them.
 * Scaled textures are drawn through BitmapHelper.createCanvasBitmap, so large ones are reported
 * the same way.
 */
package com.solderio.global;

import kotlin.jvm.functions.Function1;

import app.render.BitmapDrawAction;
import app.render.BoardRenderer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

public abstract class GraphicsUtils {
    public static final Paint sharedPaint = new Paint();
    public static final Matrix sharedMatrix = new Matrix();
    public static final Path sharedPath = new Path();
    /** The names the callers use for the shared paint and matrix (the same objects). */
    public static final Paint paint = sharedPaint;
    public static final Matrix matrix = sharedMatrix;
    public static final int WHITE = -1;
    public static final int GREEN = -16711936;
    public static final int BLACK = -16777216;
    public static final int RED = -65536;

    public static final int argb(float f, float f2, float f3, float f4) {
        // Channels are fractions from 0 to 1, in alpha, red, green, blue order, truncated to whole
        // values; 0.5 becomes 127.
        return Color.argb((int) (f * 255), (int) (f2 * 255), (int) (f3 * 255), (int) (f4 * 255));
    }

    public static final int withAlpha(int i, int i2) {
        // Keeps the low 24 RGB bits of i and puts i2 in the top byte as alpha. For example
        // withAlpha(RED, 100) is red at alpha 100.
        return (16777215 & i) | (i2 << 24);
    }

    public static final int getContrastColor(int i, int i2) {
        // The ratio of i2 to i chooses the colour. Up to 0.34 or above 0.67 gives black at alpha
        // 100; in between gives opaque black. For example 1 over 2 is 0.5, so opaque black.
        double d = (float) i2 / i;
        int iWithAlpha = withAlpha(-16777216, 100);
        return d <= 0.34d ? iWithAlpha : d <= 0.67d ? -16777216 : iWithAlpha;
    }

    public static final boolean isVisibleOver(int i, int i2) {
        // True only when i2 is 0, i is not 0, and i is not black once its alpha is forced to 255.
        return (i == i2 || i == 0 || withAlpha(i, 255) == -16777216 || i2 != 0) ? false : true;
    }

    public static final Rect measureText(Paint paint, String str) {
        // A new Rect on each call, holding the bounds as Paint.getTextBounds reports them.
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect;
    }

    public static final RectF toRectF(float f, float f2, float f3, float f4) {
        // Takes left, top, width and height and turns them into right and bottom; (10, 20, 30, 40)
        // gives right 40 and bottom 60.
        return new RectF(f, f2, f3 + f, f4 + f2);
    }

    public static final boolean isElapsedWithin(int i, long j) {
        // True while fewer than i milliseconds have passed since timestamp j, by the wall clock.
        return System.currentTimeMillis() - j < i;
    }

    public static final void setTranslation(Matrix matrix, VPos vPos) {
        matrix.setTranslate(vPos.x, vPos.y);
    }

    public static final Bitmap createScaledTexture(Bitmap bitmap, float f) {
        // Scale factor that maps the source width onto f, with the height keeping the aspect
        // ratio. A 200 by 100 bitmap with f of 50 gives a factor of 0.25 and a 50 by 25 result.
        float width = f / bitmap.getWidth();
        float height = bitmap.getHeight() * width;
        BitmapHelper bitmapHelper = ImageCache.Companion;
        BitmapDrawAction bitmapDrawAction = new BitmapDrawAction(bitmap, width, 1);
        bitmapHelper.getClass();
        Bitmap bitmapCreateCanvasBitmap = BitmapHelper.createCanvasBitmap(f, height, "texture", bitmapDrawAction);
        return bitmapCreateCanvasBitmap;
    }

    public static final void setPixel(Bitmap bitmap, int[] iArr, int i, int i2, int i3) {
        // Coordinates outside the bitmap are ignored. The array must hold width times height
        // pixels in row order.
        if (i < 0 || i2 < 0 || i >= bitmap.getWidth() || i2 >= bitmap.getHeight()) {
            return;
        }
        // Row-major index: y times width plus x.
        iArr[(bitmap.getWidth() * i2) + i] = i3;
    }

    public static final boolean isWithinDuration(long j, long j2) {
        return System.currentTimeMillis() - j < j2;
    }

    public static final boolean isExpired(long j, long j2) {
        // Strictly greater, so exactly j2 elapsed milliseconds counts neither as expired nor as
        // within isWithinDuration.
        return System.currentTimeMillis() - j > j2;
    }

    public static final long elapsedSince(long j) {
        return System.currentTimeMillis() - j;
    }

    public static final int getRed() {
        return RED;
    }

    // Shifts each colour channel by the given amount, clamped to 0..255
    public static final int adjustBrightness(int i, int i2) {
        // Alpha is kept unchanged. For example a channel of 250 shifted by 10 becomes 255, and one
        // of 5 shifted by -10 becomes 0.
        int alpha = Color.alpha(i);
        int redPart = Color.red(i) + i2;
        if (redPart < 0) {
            redPart = 0;
        }
        if (redPart > 255) {
            redPart = 255;
        }
        int greenPart = Color.green(i) + i2;
        if (greenPart < 0) {
            greenPart = 0;
        }
        if (greenPart > 255) {
            greenPart = 255;
        }
        int bluePart = Color.blue(i) + i2;
        if (bluePart < 0) {
            bluePart = 0;
        }
        if (bluePart > 255) {
            bluePart = 255;
        }
        return Color.argb(alpha, redPart, greenPart, bluePart);
    }

    public static BitmapShader createTileShader(Bitmap bitmap, Function1 callback) {
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        BitmapShader bitmapShader = new BitmapShader(bitmap, tileMode, tileMode);
        Matrix matrix = sharedMatrix;
        matrix.reset();
        // The callback sets the base transform on the freshly reset shared matrix. The board scale
        // is then pre-applied whenever it differs from 1, without the flag that createTilePaint
        // needs.
        callback.invoke(matrix);
        float f = BoardRenderer.scale;
        if (f != 1.0f) {
            matrix.preScale(f, f);
        }
        bitmapShader.setLocalMatrix(matrix);
        return bitmapShader;
    }

    public static final int getPixel(Bitmap bitmap, int[] iArr, int i, int i2) {
        if (i < 0 || i2 < 0 || i >= bitmap.getWidth() || i2 >= bitmap.getHeight()) {
            // Outside the bitmap the result is 0, fully transparent.
            return 0;
        }
        return iArr[(bitmap.getWidth() * i2) + i];
    }

    // Triangle wave between 0 and 1 with the given period
    public static final float triangleWave(int i, long j) {
        // Uses an integer half period. With i of 1000 the value is 1 at j 0, 0.5 at 250, 0 at 500
        // and back to 1 at 1000.
        return Math.abs(j % i - i / 2) / (i / 2.0f);
    }

    public static final Bitmap replaceColor(Bitmap bitmap, int i, int i2) {
        // Works on a mutable ARGB_8888 copy, so the source bitmap is left unchanged.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Log.i("draw", "replace color, width " + copy.getWidth() + ", height " + copy.getHeight());
        int height = copy.getHeight();
        int count = copy.getWidth() * height;
        int[] pixels = new int[count];
        copy.getPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
        for (int index = 0; index < count; index++) {
            // Only exact matches, alpha included, are replaced.
            if (pixels[index] == i) {
                pixels[index] = i2;
            }
        }
        copy.setPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
        return copy;
    }

    public static final void scaleToWidth(Matrix matrix, Bitmap bitmap, float f) {
        // Both axes use the width ratio, so the aspect ratio is kept.
        matrix.preScale(f / bitmap.getWidth(), f / bitmap.getWidth());
    }

    public static final void scaleToSize(Matrix matrix, Bitmap bitmap, float f, float f2) {
        // Each axis gets its own ratio, so the bitmap is stretched to exactly f by f2.
        matrix.preScale(f / bitmap.getWidth(), f2 / bitmap.getHeight());
    }

    public static final void scaleUniform(Matrix matrix, float f, int i) {
        // Float division; for example 48 over 32 gives 1.5 on both axes.
        float factor = f / i;
        matrix.preScale(factor, factor);
    }

    /** The float twin of scaleUniform(Matrix, float, int): a uniform scale of size / h. */
    public static final void scaleUniform(Matrix matrix, float size, float h) {
        float factor = size / h;
        matrix.preScale(factor, factor);
    }

    /** Fill and outline of the guide dots (trajectory and gravity indicator). */
    public static final int dotColor = Color.rgb(255, 215, 0);
    public static final int dotOutlineColor = Color.rgb(90, 60, 0);
    /** The gravity indicator's centre dot and its dashed ring. */
    public static final int highlightColor = Color.rgb(255, 140, 0);
    public static final int strokeColor = Color.rgb(60, 60, 60);
    /** Glow of the old (navy) design's labels. */
    public static final int accentColor = Color.rgb(255, 215, 0);
    /** Ring stroke of an unselected ring button (a selected one is 0xFF444444). */
    public static final int RING_COLOR = Color.rgb(200, 200, 200);
    /** Text of the debug lines drawn over the frame. */
    public static final int textColor = WHITE;
}
