/*
 * Draws an animated hint card centred in the level's zoom by baseHeight area. The card has a
 * blurred black shadow, a wood-tiled square with a dark outline, two wooden boxes joined by a
 * joint, and a faint pointer icon that sweeps left to right. The constructor builds the boxes and
 * three joints between them once, and draw picks one joint per 1900 ms cycle. For the first 500 ms
 * of a cycle the joint is drawn whole. After that an OverlayState kept in the joint field plays
 * the joint splitting apart until the next cycle starts.
 */
package app.board;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.game.MainGameActivityHelper;
import app.hint.CanvasDrawable;
import app.game.MaterialTypes;
import app.render.JointRenderer;
import app.render.ShapeDrawer;
import app.render.SingleSource;
import app.scene.NodeFactory;

import com.solderio.global.BitmapHelper;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelProgress;
import com.solderio.global.ViewTransform;

import geom.CartesianVector;
import geom.Point2;
import geom.Rectangle;
import geom.Shape;
import geom.Vectors;

import physics.Glue;
import physics.Joint;
import physics.JointParams;
import physics.Particle;
import physics.Rotation;
import physics.Solid;

import world.WorldView;

import java.util.ArrayList;
import java.util.Collections;

public final class HintView implements CanvasDrawable {
    /**
     * Non-null only while a break animation runs. draw creates it once a cycle passes 500 ms and
     * clears it once a new cycle is back at or under 500 ms.
     */
    public OverlayState joint;
    public final long startTime = System.currentTimeMillis();
    /**
     * Edge length of the square card, a fifth of the level's zoom value; for zoom 1000 the card is
     * 200 across.
     */
    public final float size = LevelProgress.currentLevelState().zoom * 0.2F;
    public final float boxSize = size;
    public final float left;
    public final float top;
    public final RectF bounds;
    public final float blurRadius;
    public final Paint wallPaint;
    public final Bitmap hintIcon;
    public final ViewTransform viewport;
    public final int frameCount;
    public final ArrayList frames;

    public HintView() {
        // Centres the card: with zoom 1000 and baseHeight 600, a size of 200 gives left 400 and
        // top 200.
        this.left = (LevelProgress.currentLevelState().zoom - this.boxSize) / (float) 2;
        this.top = (LevelProgress.currentLevelState().baseHeight - this.boxSize) / (float) 2;
        this.bounds = new RectF(this.left, this.top, this.left + this.boxSize, this.top + this.boxSize);
        // Blur scales with the card, 6 for a 200 card; the wall's inner blur uses twice this and
        // the shadow five times it.
        this.blurRadius = 0.03F * this.boxSize;
        MainGameActivityHelper activeGame = LevelProgress.activeGame;
        Paint wallPaint = BitmapHelper.createTilePaint(activeGame, activeGame.textResolver.resolveIcon("wall_wood"), false);
        wallPaint.setMaskFilter(new BlurMaskFilter((float) 2 * this.blurRadius, BlurMaskFilter.Blur.INNER));
        this.wallPaint = wallPaint;
        this.hintIcon = LevelProgress.activeGame.loadBitmap(IconResource.POINTER, false);
        WorldView camera = new WorldView(500.0, 0.0, 0.0);
        // Maps the boxes' world coordinates into the card's on-screen square; draw passes it to
        // every renderer and to each OverlayState.
        this.viewport = new ViewTransform(this.boxSize, this.boxSize, this.left, this.top, 0.0, camera, camera, this.boxSize);
        // Has to equal the three joints the loop below attaches, because draw picks
        // frames.get((elapsed / 1900) % frameCount).
        this.frameCount = 3;
        NodeFactory builder = new NodeFactory();
        // The two bodies differ only in their second coordinate argument (500 versus 100); both
        // use pine wood and the same rotation.
        Particle upper = builder.createBody(new Rectangle(200.0, 500.0, 100.0, 100.0, 0.0), null, false, new Rotation(0.001), 0.0, MaterialTypes.pineWood,
                null, null, false, true);
        Particle lower = builder.createBody(new Rectangle(200.0, 100.0, 100.0, 100.0, 0.0), null, false, new Rotation(0.001), 0.0, MaterialTypes.pineWood,
                null, null, false, true);
        // One joint of each kind between the same two boxes, one per animation frame.
        for (int i = 0; i < 3; i++) {
            Shape upperShape = upper.shape;
            Point2 upperPoint = ((Rectangle) upperShape).getCenter();
            Shape lowerShape = lower.shape;
            Point2 lowerPoint = ((Rectangle) lowerShape).getCenter();
            JointParams params;
            // Frame 0 falls back to JointParams.DEFAULT, frame 1 sets the fourth constructor
            // argument to 1.0, and frame 2 passes a new Glue as the last argument.
            if (i != 1) {
                if (i != 2) {
                    params = null;
                } else {
                    params = new JointParams(null, 0.0, null, null, false, false, false, 1.0, new Glue());
                }
            } else {
                params = new JointParams(null, 0.0, null, Double.valueOf(1.0), false, false, false, 1.0, null);
            }
            // The anchor points are the shape centres, so each offset runs from a centre to that
            // same point.
            CartesianVector upperOffset = upperShape.getCenter().vectorTo(upperPoint);
            CartesianVector lowerOffset = lowerShape.getCenter().vectorTo(lowerPoint);
            // The centre-to-centre length becomes the joint's distance through withDistance; a
            // zero length is rejected before any joint is made.
            double distance = upperPoint.vectorTo(lowerPoint).getValue();
            if (distance == 0.0) {
                throw new IllegalArgumentException("distance between points cannot be zero");
            }
            NodeFactory.connectCouple(upper, upperOffset.getValue(), upperOffset.getAngle(), lower, lowerOffset.getValue(), lowerOffset.getAngle(),
                    withDistance(params == null ? JointParams.DEFAULT : params, distance));
        }
        // draw reads entries of this list as Joints, indexed 0 to frameCount - 1.
        this.frames = upper.pairs;
    }

    /**
     * The params with only the distance changed (the data class copy).
     */
    private static JointParams withDistance(JointParams p, double distance) {
        // Every field except distance is passed through from p, so the per-frame settings chosen
        // in the constructor are kept.
        return p.copy(p.breakParams, distance, p.bendingResistance, p.springCoef, p.isTouchable, p.isLib, p.isFixedDistance, p.frictionCoef, p.glue);
    }

    @Override
    public final void draw(Canvas canvas) {
        float size = this.size;
        ViewTransform viewport = this.viewport;
        Bitmap hintIcon = this.hintIcon;
        RectF bounds = this.bounds;
        // The shadow rect grows by blurRadius on each side (6 px for a 200 card) and is blurred
        // with radius 5 × blurRadius, so it shows around the card's edge.
        RectF shadowRect = new RectF(bounds);
        float blur = this.blurRadius;
        float outset = -blur;
        shadowRect.inset(outset, outset);
        Paint paint = GraphicsUtils.sharedPaint;
        paint.reset();
        Paint.Align align = Paint.Align.LEFT;
        paint.setTextAlign(align);
        // -16777216 is opaque black, the value of Color.BLACK.
        paint.setColor(-16777216);
        paint.setMaskFilter(new BlurMaskFilter(5 * blur, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRect(shadowRect, paint);
        RectF wallRect = new RectF(bounds);
        // Clipping to 2 px beyond bounds limits what the wall paint can draw; restoreToCount in
        // finally removes the clip even when drawRect throws.
        wallRect.inset(-2.0F, -2.0F);
        int save = canvas.save();
        canvas.clipRect(wallRect);
        try {
            canvas.drawRect(bounds, this.wallPaint);
        } finally {
            canvas.restoreToCount(save);
        }
        // The shared paint still holds the shadow's blur filter, so it is reset before the
        // outline; -12303292 is Color.DKGRAY.
        paint.reset();
        paint.setTextAlign(align);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-12303292);
        paint.setStrokeWidth(5.0F);
        canvas.drawRect(bounds, paint);
        int contentSave = canvas.save();
        // Boxes, joint and pointer are all clipped to the card itself.
        canvas.clipRect(bounds);
        try {
            long startTime = this.startTime;
            long elapsed = System.currentTimeMillis() - startTime;
            // cycleTime is the position within the current 1900 ms cycle, and the frame index
            // advances once per cycle: at 4200 ms elapsed, cycleTime is 400 and the frame is (4200
            // / 1900) % 3 = 2.
            long cycleTime = elapsed % 1900L;
            Joint frame = (Joint) this.frames.get((int) ((System.currentTimeMillis() - startTime) / 1900L % this.frameCount));
            // The second anchor's solid is drawn before the first, and the joint after both, so
            // the joint sits on top of the boxes.
            Solid end = frame.getSecondAnchor().getSolid();
            ShapeDrawer.drawShape(canvas, new SingleSource(end), this.viewport, LevelProgress.currentLevelState().simulator, end.getId(), false,
                    viewport.worldView, false, 2, false);
            Solid start = frame.getFirstAnchor().getSolid();
            ShapeDrawer.drawShape(canvas, new SingleSource(start), this.viewport, LevelProgress.currentLevelState().simulator, start.getId(), false,
                    viewport.worldView, false, 2, false);
            OverlayState overlay = this.joint;
            // While an overlay exists, the intact joint is not drawn. The overlay is dropped on
            // the first frame whose cycleTime is back at or under 500 ms, after drawing it that
            // one last time.
            if (overlay != null) {
                overlay.draw(canvas);
                if (cycleTime <= 500L) {
                    this.joint = null;
                }
            } else {
                overlay = null;
            }
            // Reached only when no overlay was active at the start of this frame, so the frame
            // that creates the overlay still draws the whole joint. Direction 3π/4 gives the
            // halves a base heading of 7π/4 in OverlayState.draw.
            if (overlay == null) {
                JointRenderer.drawLinkList(canvas, Collections.singletonList(frame), false, viewport);
                if (cycleTime > 500L) {
                    this.joint = new OverlayState(frame, Vectors.polar(1.0, 2.356194490192345), viewport);
                }
            }
            Matrix matrix = GraphicsUtils.sharedMatrix;
            matrix.reset();
            // x runs from left to left + size over each cycle; for example, cycleTime 950 puts the
            // icon half way across. y is fixed from top, the icon height and 40 % of the card.
            matrix.setTranslate((float) cycleTime / 1900L * size + this.left, this.top + hintIcon.getHeight() - this.boxSize * 0.4F);
            GraphicsUtils.scaleToWidth(matrix, hintIcon, 0.2F * size);
            paint.reset();
            paint.setTextAlign(align);
            paint.setAntiAlias(true);
            // Alpha 100 of 255 draws the pointer semi-transparent; the paint was reset first
            // because OverlayState's drawing also uses the shared paint.
            paint.setAlpha(100);
            canvas.drawBitmap(hintIcon, matrix, paint);
        } finally {
            canvas.restoreToCount(contentSave);
        }
    }
}
