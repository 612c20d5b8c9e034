/*
 * Draws a translucent yellow gradient wedge from a placement's top-left corner towards its shape.
 * drawGradientArc gathers outline points through buildPoints, picks the points turning most and
 * least from the direction to the shape's centre plus the nearest point, then fills the triangle
 * origin, widest, narrowest with a linear gradient ending at the nearest distance. The enabled
 * flag stays false until the first draw completes, and that first draw is brighter and has a
 * random spread.
 */
package app.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.VPos;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;

import geom.Circle;
import geom.Point2;
import geom.Vector;
import geom.Vectors;
import geom.Polygon;
import geom.Shape;
import app.render.JointShape;
import app.render.ShapeGroup;
import geom.CartesianVector;
import geom.CompositeShape;

import app.util2.CoreUtils;

import app.render.ShapeProvider;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Draws a light-cone gradient for the session it wraps (the library's JSON writer merged in here
 * is in leftout/).
 */
public class JsonWriter {
    /**
     * Holds the LevelSession passed in; drawGradientArc casts it back.
     */
    public final Object output;
    public boolean enabled;

    public JsonWriter(LevelSession output) {
        this.output = output;
    }


    public void drawGradientArc(Canvas canvas, Placement placement, ViewTransform viewport) {
        Shape shape = placement.shape;
        Point2 center = shape.getCenter();
        Point2 origin = placement.topLeft;
        CartesianVector toCenter = origin.vectorTo(center);
        // Same vector as toCenter; its angle is the reference for every point's turn.
        CartesianVector centerDirection = origin.vectorTo(shape.getCenter());
        double centerAngle = centerDirection.getAngle();
        ShapeProvider motion = placement.node;
        boolean rotating = motion instanceof ShapeGroup;
        LevelSession session = (LevelSession) this.output;
        Object shortest = null;
        Iterable points;
        // A ShapeGroup offsets the points by the camera's body size of its first shape; a
        // JointShape uses offset 0; any other node type throws.
        if (rotating) {
            points = buildPoints(shape, session.cameraSettings.getBodySize(CollectionsKt.first(((ShapeGroup) motion).getShapes())));
        } else {
            if (!(motion instanceof JointShape)) {
                throw new NoWhenBranchMatchedException();
            }
            points = buildPoints(shape, 0.0);
        }
        ArrayList directions = new ArrayList<>(10);
        for (Point2 point : (Iterable<Point2>) points) {
            directions.add(origin.vectorTo(point));
        }

        // direction with the largest turn from the centre direction
        Iterator iterator = directions.iterator();
        Object widest;
        if (!iterator.hasNext()) {
            widest = null;
        } else {
            widest = iterator.next();
            if (iterator.hasNext()) {
                // The strict comparison keeps the earlier of two points with equal turn.
                double best = CoreUtils.normalizeAngle(((Vector) widest).getAngle() - centerAngle);
                do {
                    Object candidate = iterator.next();
                    double turn = CoreUtils.normalizeAngle(((Vector) candidate).getAngle() - centerAngle);
                    if (Double.compare(best, turn) < 0) {
                        best = turn;
                        widest = candidate;
                    }
                } while (iterator.hasNext());
            }
        }
        Vector widestDirection = (Vector) widest;

        // direction with the smallest turn from the centre direction
        Iterator iterator1 = directions.iterator();
        Object narrowest;
        if (!iterator1.hasNext()) {
            narrowest = null;
        } else {
            narrowest = iterator1.next();
            if (iterator1.hasNext()) {
                double best = CoreUtils.normalizeAngle(((Vector) narrowest).getAngle() - centerAngle);
                do {
                    Object candidate = iterator1.next();
                    double turn = CoreUtils.normalizeAngle(((Vector) candidate).getAngle() - centerAngle);
                    if (Double.compare(best, turn) > 0) {
                        best = turn;
                        narrowest = candidate;
                    }
                } while (iterator1.hasNext());
            }
        }
        Vector narrowestDirection = (Vector) narrowest;

        // shortest direction
        Iterator iterator2 = directions.iterator();
        if (iterator2.hasNext()) {
            shortest = iterator2.next();
            if (iterator2.hasNext()) {
                double length = ((Vector) shortest).getValue();
                do {
                    Object candidate = iterator2.next();
                    double candidateLength = ((Vector) candidate).getValue();
                    if (Double.compare(length, candidateLength) > 0) {
                        shortest = candidate;
                        length = candidateLength;
                    }
                } while (iterator2.hasNext());
            }
        }
        // reach is the distance to the nearest outline point; the gradient ends there along the
        // centre direction.
        double reach = ((Vector) shortest).getValue();
        double widestTurn = CoreUtils.normalizeAngle(widestDirection.getAngle() - centerDirection.getAngle());
        double narrowestTurn = CoreUtils.normalizeAngle(narrowestDirection.getAngle() - centerDirection.getAngle());
        // Each edge is toCenter turned by that point's turn and scaled to that point's distance.
        Point2 widestEdge = origin.plus(toCenter.withAngle(toCenter.getAngle() + widestTurn).scaleTo(widestDirection.getValue()));
        Point2 narrowestEdge = origin.plus(toCenter.withAngle(toCenter.getAngle() + narrowestTurn).scaleTo(narrowestDirection.getValue()));
        Point2 gradientEnd = origin.plus(toCenter.scaleTo(reach));

        // The path and paint are shared, so they are reset before use to drop earlier state.
        Path path = GraphicsUtils.sharedPath;
        path.reset();
        VPos start = viewport.worldToScreen(origin);
        path.moveTo(start.x, start.y);
        VPos first = viewport.worldToScreen(widestEdge);
        path.lineTo(first.x, first.y);
        VPos second = viewport.worldToScreen(narrowestEdge);
        path.lineTo(second.x, second.y);
        VPos back = viewport.worldToScreen(origin);
        path.lineTo(back.x, back.y);

        Paint paint = GraphicsUtils.sharedPaint;
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        double widestAbs = Math.abs(widestTurn);
        // openness drops from 1 to 0 as the two turn magnitudes add up to a right angle. Example:
        // turns 0.6 and 0.7 give 1 − 1.3/1.5708 ≈ 0.172, so alpha = (int)(0.172·460) + 40 = 119,
        // inside the 70 to 210 clamp.
        double openness = 1.0 - (Math.abs(narrowestTurn) + widestAbs) / 1.5707963267948966;
        int alpha = (int) ((float) (openness < 0.0 ? 0.0 : openness) * 460) + 40;
        if (alpha > 210) {
            alpha = 210;
        }
        if (alpha < 70) {
            alpha = 70;
        }
        boolean wasEnabled = this.enabled;
        // The first draw adds 45 after clamping, so alpha can reach 255.
        if (!wasEnabled) {
            alpha += 45;
        }
        // spread is jitter·0.2 + 0.5, so 0.6 normally and between 0.5 and 0.7 on the first draw.
        float jitter = wasEnabled ? 0.5F : (float) Math.random();
        int argb = Color.argb(255, 255, 245, 115);
        int[] colors = new int[40];
        float[] positions = new float[40];
        // shift pushes every stop outward by a zoom-scaled width taken as a fraction of reach.
        double shift = viewport.toViewWidth(session.zoom * 0.023F) / reach;
        colors[0] = GraphicsUtils.withAlpha(argb, 0);
        positions[0] = 0.0F;
        float spread = jitter * 0.2F + 0.5F;
        // Stop i has alpha (39−i)·alpha/40 at position (i+1)·spread/40 + shift. Example with alpha
        // 119, spread 0.6 and shift 0: stop 1 has alpha 113 at 0.03, stop 39 alpha 0 at 0.6.
        for (int index = 1; index < 40; index++) {
            colors[index] = GraphicsUtils.withAlpha(argb, (39 - index) * alpha / 40);
            positions[index] = (index + 1) * spread / 40 + (float) shift;
        }
        // Both end colours are transparent, so CLAMP leaves everything beyond the gradient's ends
        // undrawn.
        paint.setShader(new LinearGradient(viewport.toScreenX(origin.x), viewport.toScreenY(origin.y),
                viewport.toScreenX(gradientEnd.x), viewport.toScreenY(gradientEnd.y),
                colors, positions, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        this.enabled = true;
    }


    /**
     * Polygon: every vertex plus a copy shifted by (−offset, +offset), so offset 0 duplicates each
     * vertex. Circle: offset is ignored and five points are taken at steps −2 to 2 of π/2, where
     * −π and π give the same point. Composite: the parts' points are concatenated. Any other shape
     * throws IllegalStateException.
     */
    public List buildPoints(Shape shape, double offset) {
        if (shape instanceof Polygon) {
            List vertices = ((Polygon) shape).vertices();
            ArrayList shifted = new ArrayList<>(10);
            for (Point2 vertex : (Iterable<Point2>) vertices) {
                shifted.add(new Point2(vertex.x - offset, vertex.y + offset));
            }
            return CollectionsKt.plus((Collection) vertices, shifted);
        }
        if (shape instanceof Circle) {
            Circle circle = (Circle) shape;
            Point2 center = circle.getCenter();
            IntProgression range = new IntRange(-2, 2);
            ArrayList around = new ArrayList<>(10);
            Iterator iterator = range.iterator();
            while (((IntIterator) iterator).hasNext()) {
                int step = ((IntIterator) iterator).nextInt();
                double radius = ((Circle) shape).radius;
                double angle = step * 3.141592653589793 / 2;
                around.add(center.plus(Vectors.polar(radius, angle)));
            }
            ArrayList rotated = new ArrayList<>(10);
            for (Point2 point : (ArrayList<Point2>) around) {
                // The view does not rotate (ViewTransform has no rotation), so the circle points
                // are taken as they are.
                rotated.add(point);
            }
            return rotated;
        }
        if (!(shape instanceof CompositeShape)) {
            throw new IllegalStateException(String.valueOf(shape));
        }
        Iterable parts = (Iterable) ((CompositeShape) shape).parts_;
        ArrayList result = new ArrayList<>();
        for (Shape part : (Iterable<Shape>) parts) {
            CollectionsKt.addAll(result, buildPoints(part, offset));
        }
        return result;
    }

}
