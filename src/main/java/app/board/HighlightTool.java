/*
 * Move handler that draws and hit-tests a rotation handle beside the selected piece. The handle
 * sits where PlacementFactory.buildPlacement puts it, using this tool's score and angle.
 * isValidTarget accepts a touch that falls within the handle's radius of that point. draw paints
 * the renderer's gradient arc, a black stroked circle and the handle icon, but only while the tool
 * is active and the session is editing. Drags go through updateSlide, which turns the renderer off
 * before the inherited slide handling runs.
 */
package app.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.hint.CanvasDrawable;
import app.render.ShapeProvider;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import geom.Point2;

public final class HighlightTool extends MoveHandler implements CanvasDrawable, Renderable {
    public final JsonWriter renderer;
    /**
     * Direction of the handle from the shape centre in radians, passed to Vectors.polar; it starts
     * at π/2.
     */
    public double angle = Math.PI / 2.0;
    /**
     * Handle distance in world units; null makes buildPlacement use one fifteenth of the visible
     * world width.
     */
    public Double score;
    public boolean active;

    public HighlightTool(LevelSession game) {
        super(game, false, 1);
        renderer = new JsonWriter(game);
    }

    @Override
    public final LevelSession getGame() {
        return this.session;
    }

    @Override
    public final Double getScore() {
        return this.score;
    }

    @Override
    public final double getAngle() {
        return this.angle;
    }

    @Override
    public final boolean isValidTarget(ShapeProvider shape, VPos vpos, boolean primary) {
        LevelSession currentSession = this.session;
        ShapeProvider selectedNode = currentSession.selectedTarget;
        // Only the selected target can be hit, and only while the tool is active.
        if (selectedNode != null && this.active && shape.equals(selectedNode)) {
            ViewTransform viewTransform = currentSession.cameraSettings;
            if (viewTransform == null) {
                viewTransform = null;
            }
            PlacementFactory f = Placement.Companion;
            f.getClass();
            Placement placement = PlacementFactory.buildPlacement(shape, this);
            Point2 topLeft = placement.topLeft;
            Point2 touchPoint = viewTransform.screenToWorld(vpos);
            double distanceWorld = topLeft.distanceTo(touchPoint);
            // The hit radius equals the drawn handle radius, 2.3% of zoom: at zoom 1000, a touch
            // within 23 screen units of the handle point counts.
            return viewTransform.toViewWidth(distanceWorld) < currentSession.zoom * 0.023f;
        }
        return false;
    }

    @Override
    public final void updateSlide(VPos vpos, TouchItem touchItem) {
        this.renderer.enabled = false;
        super.updateSlide(vpos, touchItem);
    }

    @Override
    public final void draw(Canvas canvas) {
        LevelSession gameSession = this.session;
        ShapeProvider node = gameSession.selectedTarget;
        // Falls back to the pending target when nothing is selected, whereas isValidTarget checks
        // only the selected one.
        if (node == null) {
            node = gameSession.pendingTarget;
        }
        if (node != null) {
            if (!this.active || !gameSession.editing) {
                node = null;
            }
            if (node != null) {
                ViewTransform viewTransform = gameSession.cameraSettings;
                if (viewTransform == null) {
                    viewTransform = null;
                }
                PlacementFactory f = Placement.Companion;
                f.getClass();
                Placement placement = PlacementFactory.buildPlacement(node, this);
                Point2 topLeftInWorld = placement.topLeft;
                VPos screenPos = viewTransform.worldToScreen(topLeftInWorld);
                f.getClass();
                Placement placementForBg = PlacementFactory.buildPlacement(node, this);
                ViewTransform viewTransform2 = gameSession.cameraSettings;
                if (viewTransform2 == null) {
                    viewTransform2 = null;
                }

                JsonWriter renderer = this.renderer;
                renderer.drawGradientArc(canvas, placementForBg, viewTransform2);

                // At zoom 1000 the radius is 23 and the diameter 46; the icon is scaled to 0.8 of
                // the diameter, 36.8, and the outline moves up-left by 0.1 × 46 = 4.6.
                float radius = gameSession.zoom * 0.023f;
                float diameter = radius * 2;

                final float gap = 0.8f;
                // shifts the outline so it sits around the scaled-down icon
                float offset = (1 - gap) * diameter / 2;

                float centerX = screenPos.x;
                float centerY = screenPos.y;
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(GraphicsUtils.BLACK);
                paint.setStrokeWidth(2.0f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX - offset, centerY - offset, radius, paint);

                IconResource tile = IconResource.HANDLE_ICON;
                Bitmap icon = gameSession.simulator.getTileBitmap(tile, diameter * gap);
                Paint paint1 = new Paint();
                paint1.setAntiAlias(true);
                canvas.drawBitmap(
                        icon,
                        centerX - radius,
                        centerY - radius,
                        paint1
                );
            }
        }
    }

    @Override
    public final void onDrag(VPos vpos, Object item) {
        // Drag items must be TouchItems; any other type fails the cast.
        updateSlide(vpos, (TouchItem) item);
    }
}
