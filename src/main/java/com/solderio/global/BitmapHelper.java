/*
 * Builds bitmaps and tiling paints for drawing. createCanvasBitmap allocates an ARGB_8888 bitmap,
 * reports unusually large areas, and hands a Canvas to a callback that draws the content.
 * createTilePaint scales a wall texture to the view width and wraps it in a repeating shader.
 */
package com.solderio.global;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import kotlin.jvm.functions.Function1;

import app.game.Logger;
import app.game.MainGameActivityHelper;

import app.render.BoardRenderer;

public final class BitmapHelper {
    public static Bitmap createCanvasBitmap(float f, float f2, String str, Function1 callback) {
        // Area in pixels. For example 2500 by 2500 is 6,250,000, which logs the event but not the
        // error, because both checks are strict.
        float f3 = f * f2;
        if (f3 > 5250000.0f) {
            MainGameActivityHelper.eventLogger.logEvent("large_bitmap");
        }
        if (f3 > 6250000.0f) {
            Logger logger = ImageCache.logger;
            StringBuilder sb = new StringBuilder("large cached bitmap, ");
            sb.append(f);
            sb.append(", ");
            sb.append(f2);
            sb.append(", size ");
            // The reported size is in bytes, four per ARGB_8888 pixel.
            sb.append(f3 * 4.0f);
            sb.append(", ");
            sb.append(str);
            logger.logError(sb.toString(), null);
        }
        // Dimensions are truncated to whole pixels.
        Bitmap createBitmap = Bitmap.createBitmap((int) f, (int) f2, Bitmap.Config.ARGB_8888);
        // The callback draws the whole content before prepareToDraw is called.
        callback.invoke(new Canvas(createBitmap));
        createBitmap.prepareToDraw();
        return createBitmap;
    }

    public static Paint createTilePaint(LevelHolder levelHolder, WallBitmap wallBitmap, boolean z) {
        Paint paint = new Paint();
        ViewTransform viewTransform = ((MainGameActivityHelper) levelHolder).gameStore.cameraSettings;
        // Texture width in pixels is the wall's scale fraction of the view width.
        float f = wallBitmap.scale * viewTransform.viewWidth;
        Bitmap bitmap = wallBitmap.bitmap;
        Bitmap createScaledTexture = GraphicsUtils.createScaledTexture(bitmap, f);
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        BitmapShader bitmapShader = new BitmapShader(createScaledTexture, tileMode, tileMode);
        // The shared matrix is reset and overwritten here, so anything an earlier caller set on it
        // is lost.
        Matrix matrix = GraphicsUtils.sharedMatrix;
        matrix.reset();
        // Shifting by the view height anchors the tile grid at the bottom edge of the view instead
        // of the top.
        matrix.setTranslate(0.0f, ((MainGameActivityHelper) levelHolder).gameStore.cameraSettings.viewHeight);
        float f2 = BoardRenderer.scale;
        // The board scale is applied only when the caller asks for it and it differs from 1.
        if (f2 != 1.0f && z) {
            matrix.preScale(f2, f2);
        }
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
        return paint;
    }
}
