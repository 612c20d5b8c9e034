/*
 * Draws a hint icon beside the selected piece while the level is being edited and no piece is
 * pending. It uses the same placement and gradient arc as the rotation handle. The icon is scaled
 * into a square two radii wide, starting from the handle point minus the radius. On level file
 * lev37.ps, when SceneUtils.isReady is false and the host supports the locale, it also writes the
 * rotate-handle hint text. The text sits on the side of the icon chosen by angle, with an arrow
 * pointing back toward the icon.
 */
package app.board;

import com.solderio.R;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.game.MainGameActivityHelper;
import app.render.ShapeProvider;

import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import geom.Circle;
import geom.Point2;
import geom.Shape;

public final class HintRenderer implements Renderable {
    public final LevelSession game;
    public final JsonWriter renderer;
    public Double score;
    /**
     * Defaults to 0, which places the handle along angle 0 and puts the hint text to its right.
     */
    public double angle;

    public HintRenderer(LevelSession game) {
        this.game = game;
        this.renderer = new JsonWriter(game);
    }

    @Override
    public final LevelSession getGame() {
        return this.game;
    }

    @Override
    public final Double getScore() {
        return this.score;
    }

    @Override
    public final double getAngle() {
        return this.angle;
    }

    public final void drawHint(Canvas canvas) {
        PlacementFactory companion = Placement.Companion;
        companion.getClass();
        // Null when nothing is selected, in which case nothing is drawn.
        Placement placement = PlacementFactory.buildPlacementOf(this);
        if (placement != null) {
            LevelSession game = this.game;
            if (!game.editing) {
                return;
            }

            ShapeProvider node = game.selectedTarget;
            Shape shape = node != null ? node.getShape() : null;

            ShapeProvider pendingNode = game.pendingTarget;

            // A circular selection, or any pending target, suppresses the hint.
            if ((shape instanceof Circle) || pendingNode != null) {
                return;
            }

            ViewTransform viewTransform = game.cameraSettings;
            if (viewTransform == null) {
                viewTransform = null;
            }

            Point2 topLeft = placement.topLeft;
            VPos screenPos = viewTransform.worldToScreen(topLeft);

            ViewTransform viewTransform2 = game.cameraSettings;
            if (viewTransform2 == null) {
                viewTransform2 = null;
            }

            this.renderer.drawGradientArc(canvas, placement, viewTransform2);

            float radius = game.zoom * 0.023f;

            MainGameActivityHelper host = game.host;

            IconResource tileBackground = IconResource.HINT_ICON;

            Bitmap bitmap = host.loadBitmap(tileBackground, true);

            Matrix matrix = new Matrix();

            VPos delta = screenPos.add(-radius);
            GraphicsUtils.setTranslation(matrix, delta);

            float scale = (radius * 2.0f);
            GraphicsUtils.scaleUniform(matrix, scale, bitmap.getWidth());

            Paint paint = GraphicsUtils.sharedPaint;
            // The shared paint is reset before and after the bitmap, so settings left by other
            // users of it don't affect either the bitmap or the text.
            paint.reset();

            Paint.Align leftAlign = Paint.Align.LEFT;
            paint.setTextAlign(leftAlign);
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, matrix, paint);

            paint.reset();
            paint.setTextAlign(leftAlign);
            paint.setAntiAlias(true);

            // Text size is 1.5% of zoom, e.g. 15 at zoom 1000.
            float textSize = game.zoom * 0.015f;
            paint.setTextSize(textSize);

            if (SceneUtils.isReady) {
                return;
            }

            String levelName = game.getLoadedLevelName();

            if (!levelName.equals("lev37.ps")) {
                return;
            }

            if (!host.isLocaleSupported()) {
                return;
            }

            String hintText = GameUtils.getFormattedString(R.string.rotate_handle_hint);
            double angle = this.angle;

            float adjustedY = screenPos.y;
            float x = screenPos.x;

            // For angle 0 the text starts 1.5 radii to the right of the handle point, e.g. 34.5 at
            // radius 23, with the arrow pointing left.
            if (angle == 0.0d) {
                String leftText = "<== ".concat(hintText);
                float drawX = (1.5f * radius) + x;
                canvas.drawText(leftText, drawX, adjustedY, paint);
            } else {
                String rightText = hintText.concat(" ==>");
                Rect bounds = GraphicsUtils.measureText(paint, rightText);
                float textWidth = (float) bounds.width();
                // Otherwise the text ends 1.5 radii to the left of the handle point; its measured
                // width gives the start.
                float drawX = (x - (1.5f * radius)) - textWidth;
                canvas.drawText(rightText, drawX, adjustedY, paint);
            }
        }
    }
}
