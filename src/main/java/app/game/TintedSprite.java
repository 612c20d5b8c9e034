/*
 * A HUD checkbox image: a CHECKED or UNCHECKED icon, recoloured once at construction. It is drawn
 * with width and height 0.07 at offsets scaled by the level's zoom and baseHeight. The SizedNode
 * getters forward to local metrics, several of which go through CoreUtils, and a tap, which
 * arrives as update, runs the given callback. Drawing reuses GraphicsUtils' shared Paint and
 * Matrix and resets both first. The image is filtered grey inside the level's time window and
 * brighter while pressed.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import kotlin.jvm.functions.Function0;
import app.hint.AnimatedItem;
import app.hint.MenuUtils;
import app.hint.SizedNode;
import app.render.NailDrawer;
import app.render.ShapeDrawer;
import app.util2.CoreUtils;

public final class TintedSprite extends AnimatedItem implements SizedNode {
    public final LevelSession level;
    public final float offsetX;
    public final float offsetY;
    public final Function0 callback;
    public final Bitmap bitmap;

    public TintedSprite(LevelSession level, boolean filled, float offsetX, float offsetY, Function0 callback) {
        this.level = level;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.callback = callback;

        IconResource shapeType;

        if (filled) {
            Icon.Companion.getClass();
            shapeType = Icon.CHECKED;
        } else {
            Icon.Companion.getClass();
            shapeType = Icon.UNCHECKED;
        }

        Bitmap bitmapOrigin = level.host.loadBitmap(shapeType, false);
        int mediumBlue = Color.rgb(0, 0, 128);
        Paint paint = Common.paint;
        // Navy pixels, rgb(0, 0, 128), are recoloured to the glow colour.
        Bitmap bitmapWithTint = Common.recolor(bitmapOrigin, mediumBlue, Ui.highlightColor);
        int baseColor = Common.baseColor;
        // Next, pixels of the fill colour at alpha 1 are recoloured at alpha 150: to brown
        // rgb(137, 94, 44) when isClassicTheme holds, otherwise to the fill colour itself.
        Bitmap tintReplace = Common.recolor(bitmapWithTint, Common.withAlpha(baseColor, 1),
                Common.withAlpha(Ui.isClassicTheme() ? Color.rgb(137, 94, 44) : baseColor, 150));

        this.bitmap = tintReplace;
    }

    @Override
    public final LevelSession getGame() {
        return this.level;
    }

    @Override
    public final VPos getPosition() {
        return Helpers.center(this);
    }

    public final RectF bounds() {
        return Helpers.bounds(this);
    }

    public final float right() {
        return Helpers.right(this);
    }

    public final float width() {
        return 0.07f;
    }

    public final float x() {
        return this.offsetX;
    }

    @Override
    public final void draw(Canvas canvas) {
        Matrix matrix = Common.matrix;
        // The matrix and paint are shared GraphicsUtils objects, so each draw resets them before
        // setting its own transform and style.
        matrix.reset();
        float dx = level.zoom;
        float scrollX = level.baseHeight;
        // Offsets are scaled by zoom and baseHeight, so offsets (0.5, 0.1) with zoom 1000 and
        // baseHeight 2000 translate to (500, 200).
        matrix.setTranslate((float) (dx * offsetX), (float) (scrollX * offsetY));

        // The drawn width is 0.07 of zoom, which is 70 at zoom 1000, and scaleToWidth sizes the
        // bitmap to that width on the same matrix.
        float scaledSize = width() * level.zoom;
        Common.fitBitmap(matrix, bitmap, scaledSize);
        Paint paint = Common.paint;
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        if (level.isInTimeWindow()) {
            float[] colorMatrix = Filters.grayscale(2);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        // Both branches set the colour filter, so when the button is pressed inside the time
        // window, the brightness filter replaces the grey one.
        if (pressed) {
            float[] colorMatrix = Brightness.matrix(50.0F);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        canvas.drawBitmap(bitmap, matrix, paint);
    }

    public final float bottom() {
        return Helpers.bottom(this);
    }

    public final float y() {
        return this.offsetY;
    }

    public final float height() {
        return 0.07f;
    }

    @Override
    public final boolean hitTest(VPos point) {
        return Helpers.contains(this, point);
    }

    public final void onClick() {
        callback.invoke();
    }

    /**
     * Reports false even when the sprite was built filled, because that flag only picks the icon.
     */
    public final boolean isToggled() {
        return false;
    }

    // The box's metrics as the HUD's sized items report them (SizedNode), a tap's action (update).
    @Override
    public final RectF getBounds() {
        return bounds();
    }

    /**
     * Each SizedNode getter maps to a local metric: size to right, aspect ratio to width, scale to
     * x, left to bottom, relative height to y, and height to height.
     */
    @Override
    public final float getSize() {
        return right();
    }

    @Override
    public final float getAspectRatio() {
        return width();
    }

    @Override
    public final float getScale() {
        return x();
    }

    @Override
    public final float getLeft() {
        return bottom();
    }

    @Override
    public final float getRelativeHeight() {
        return y();
    }

    @Override
    public final float getHeight() {
        return height();
    }

    @Override
    public final void update() {
        onClick();
    }

    // The names this class was written with, over the members that hold them.
    private static final class Icon {
        static final IconResource.Companion Companion = IconResource.Companion;
        static final IconResource CHECKED = IconResource.CHECKED;
        static final IconResource UNCHECKED = IconResource.UNCHECKED;
    }

    /** The HUD's colours: the old design is navy with a glow, the new one brown. */
    private static final class Ui {
        static final int highlightColor = MenuUtils.glowColor;

        static boolean isClassicTheme() {
            return MenuUtils.isFlagSet();
        }
    }

    /**
     * Forwards to GraphicsUtils' replaceColor, withAlpha and scaleToWidth, and exposes its shared
     * paint, matrix and the menu fill colour.
     */
    private static final class Common {
        static final Paint paint = GraphicsUtils.sharedPaint;
        static final Matrix matrix = GraphicsUtils.sharedMatrix;
        static final int baseColor = MenuUtils.fillColor;

        static Bitmap recolor(Bitmap bitmap, int from, int to) {
            return GraphicsUtils.replaceColor(bitmap, from, to);
        }

        static int withAlpha(int color, int alpha) {
            return GraphicsUtils.withAlpha(color, alpha);
        }

        static void fitBitmap(Matrix matrix, Bitmap bitmap, float size) {
            GraphicsUtils.scaleToWidth(matrix, bitmap, size);
        }
    }

    /**
     * Layout queries go to CoreUtils with this node, so their results depend on the getters above.
     */
    private static final class Helpers {
        static VPos center(SizedNode node) {
            return CoreUtils.getSize(node);
        }

        static RectF bounds(SizedNode node) {
            return CoreUtils.getBounds(node);
        }

        static float right(SizedNode node) {
            return CoreUtils.scaledPadding(node);
        }

        static float bottom(SizedNode node) {
            return CoreUtils.scaledHeight(node);
        }

        static boolean contains(SizedNode node, VPos point) {
            return CoreUtils.containsPoint(node, point);
        }
    }

    private static final class Filters {
        /**
         * Returns the float array of the ColorMatrix that ShapeDrawer creates for the given kind.
         */
        static float[] grayscale(int kind) {
            return ShapeDrawer.createDefaultMatrix(kind).getArray();
        }
    }

    private static final class Brightness {
        /**
         * Returns the float array of NailDrawer's brightness ColorMatrix; draw passes 50.
         */
        static float[] matrix(float brightness) {
            return NailDrawer.brightnessMatrix(brightness).getArray();
        }
    }
}
