/*
 * Computes where handle overlays sit relative to a piece, and how far to keep a piece from the
 * view edge. buildPlacement offsets the shape centre by a polar vector whose length is the
 * renderable's score, or a fifteenth of the world view width, and whose angle is the renderable's.
 * buildPlacementOf applies this to the selected target, or returns null when none is selected.
 * computeDistance adds a screen margin, converted to world units, to half the shape size and
 * scales the sum.
 */
package app.board;

import app.render.ShapeProvider;

import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;

import geom.CartesianVector;
import geom.Point2;
import geom.Shape;
import geom.Vector;
import geom.Vectors;

public final class PlacementFactory {
    public static Placement buildPlacement(ShapeProvider node, Renderable renderable) {
        // 几何中心
        Shape shape = node.getShape();
        Point2 origin = shape.getCenter();
        Vectors v = Vector.helpers;

        Double ratio = renderable.getScore();

        double baseDistance;
        if (ratio != null) {
            baseDistance = ratio;
        } else {
            LevelSession game = renderable.getGame();
            ViewTransform w = game.cameraSettings;
            if (w == null) {
                w = null;
            }
            // Example: a world width of 30 gives a handle distance of 2 world units.
            baseDistance = (float) w.worldView.width / 15.0d;
        }

        double angle = renderable.getAngle();
        v.getClass();
        Vector eoff = Vectors.polar(baseDistance, angle);

        Point2 placementPos = origin.plus(eoff);
        Point2 offset = shape.getCenter();

        double ap = shape.getAngle();
        Placement placement = new Placement(placementPos, offset, ap, node, shape);

        return placement;
    }

    public static double computeDistance(LevelSession game, ShapeProvider node, float appliedScale) {
        ViewTransform cameraSettings = game.cameraSettings;

        // Example: viewWidth 1000 and zoom 1000 give 40 + 23 = 63 screen units, which with a world
        // width of 20 is 1.26 world units.
        float basePaddingPx = cameraSettings.viewWidth / 25;

        float marginPx = basePaddingPx + (game.zoom * 0.023f);

        double marginWorld = (double) marginPx * (float) cameraSettings.worldView.width / cameraSettings.viewWidth;

        double base = node.getShape().size() / 2;
        double totalRaw = marginWorld + base;

        return totalRaw * appliedScale;
    }

    public static Placement buildPlacementOf(Renderable renderable) {
        ShapeProvider targetNode = renderable.getGame().selectedTarget;
        return (targetNode != null) ? buildPlacement(targetNode, renderable) : null;
    }
}
