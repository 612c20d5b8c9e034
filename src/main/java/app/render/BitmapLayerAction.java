/*
 * Draws one polygon layer as a bitmap chain on the canvas passed to invoke, using only values
 * captured by the constructor. The draw position is the negated origin plus the padding and
 * offsets, and the paint comes from the solid's material through ShapeDrawer.
 */
package app.render;

import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;
import geom.Polygon;
import physics.Solid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BitmapLayerAction implements Function1 {
    public final Bitmap bitmap;
    public final ColorMatrix colorMatrix;
    public final Polygon layer;
    public final VPos origin;
    public final float padding;
    public final Solid renderer;
    public final ViewTransform settings;
    public final float offsetX;
    public final float offsetY;

    @Override
    public final Object invoke(Object o) {
        Canvas canvas = (Canvas) o;
        VPos vPos = this.origin;
        // Example: origin (10, 5), padding 4 and offsets 0 give x = -6 and y = -5 + 4 + 2 = 1. The
        // call below then moves x by 2 more, to -4.
        float x = (-vPos.x) + this.padding + this.offsetX;
        float y = (-vPos.y) + this.padding + this.offsetY + 2;
        Paint paint = ShapeDrawer.getPaintFor(this.renderer.getMaterial());
        NailDrawer.drawChainPath(
                canvas, this.layer, x + 2, y,
                this.bitmap, this.padding, this.settings, paint, this.colorMatrix
        );
        return Unit.INSTANCE;
    }

    public BitmapLayerAction(Polygon polygon, VPos vPos, float f, float f2, float f3, Bitmap bitmap, ViewTransform viewTransform, Solid solid, ColorMatrix colorMatrix) {
        this.layer = polygon;
        this.origin = vPos;
        this.padding = f;
        this.offsetX = f2;
        this.offsetY = f3;
        this.bitmap = bitmap;
        this.settings = viewTransform;
        this.renderer = solid;
        this.colorMatrix = colorMatrix;
    }
}
