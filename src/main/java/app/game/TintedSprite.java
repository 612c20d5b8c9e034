package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solderio.global.Common;
import com.solderio.global.Icon;
import com.solderio.global.LevelScreen;
import com.solderio.global.Point;

import functions.Func0;
import parts.Brightness;
import parts.Filters;
import ui.Box;
import ui.Element;
import ui.Ui;
import app.util3.Helpers;

/**
 * A check-box sprite sized 0.07 by 0.07 in screen fractions and placed at offsetX, offsetY. It
 * never reports itself as toggled, and a click runs callback.
 */
public final class TintedSprite extends Element implements Box {
    public final LevelScreen level;
    public final float offsetX;
    public final float offsetY;
    public final Func0 callback;
    public final Bitmap bitmap;

    public TintedSprite(LevelScreen level, boolean filled, float offsetX, float offsetY, Func0 callback) {
        this.level = level;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.callback = callback;

        Icon shapeType;

        // filled selects the CHECKED icon; otherwise UNCHECKED is used.
        if (filled) {
            Icon.Companion.getClass();
            shapeType = Icon.CHECKED;
        } else {
            Icon.Companion.getClass();
            shapeType = Icon.UNCHECKED;
        }

        Bitmap bitmapOrigin = level.game.bitmap(shapeType, false);
        int mediumBlue = Color.rgb(0, 0, 128);
        Paint paint = Common.paint;
        // The bitmap is recolored twice, once here and once on the next statement. It is built
        // only in the constructor, so highlight or theme changes made later are not reflected in
        // draw.
        Bitmap bitmapWithTint = Common.recolor(bitmapOrigin, mediumBlue, Ui.highlightColor);
        int baseColor = Common.baseColor;
        Bitmap tintReplace = Common.recolor(bitmapWithTint, Common.withAlpha(baseColor, 1),
                Common.withAlpha(Ui.isClassicTheme() ? Color.rgb(137, 94, 44) : baseColor, 150));

        this.bitmap = tintReplace;
    }

    @Override
    public final LevelScreen screen() {
        return this.level;
    }

    @Override
    public final Point center() {
        return Helpers.center(this);
    }

    @Override
    public final RectF bounds() {
        return Helpers.bounds(this);
    }

    @Override
    public final float right() {
        return Helpers.right(this);
    }

    @Override
    public final float width() {
        return 0.07f;
    }

    @Override
    public final float x() {
        return this.offsetX;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Common.matrix and Common.paint are shared, so both are reset before use and earlier
        // state must not be relied on.
        Matrix matrix = Common.matrix;
        matrix.reset();
        float dx = level.width;
        float scrollX = level.height;
        // x scales by width and y by height. For example, a 1000x2000 level with offsets 0.1 and
        // 0.2 puts the sprite at (100, 400).
        matrix.setTranslate((float) (dx * offsetX), (float) (scrollX * offsetY));

        // Size follows width only, e.g. 70 px when the width is 1000.
        float scaledSize = width() * level.width;
        Common.fitBitmap(matrix, bitmap, scaledSize);
        Paint paint = Common.paint;
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        if (level.isDimmed()) {
            float[] colorMatrix = Filters.grayscale(2);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        // This filter is set after the dim filter, so when pressed and dimmed it replaces the
        // grayscale.
        if (pressed) {
            float[] colorMatrix = Brightness.matrix(50.0F);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public final float bottom() {
        return Helpers.bottom(this);
    }

    @Override
    public final float y() {
        return this.offsetY;
    }

    @Override
    public final float height() {
        return 0.07f;
    }

    @Override
    public final boolean contains(Point point) {
        return Helpers.contains(this, point);
    }

    @Override
    public final void onClick() {
        callback.invoke();
    }

    @Override
    public final boolean isToggled() {
        return false;
    }
}
