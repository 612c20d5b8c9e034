/*
 * Animates the camera while a piece is held on the board. beginDrag stores a DragSession and
 * schedules a check one second later. scheduleSnap zooms toward the hold point when the finger has
 * barely moved, and finishDrag zooms back out again. The attempt counter ties each delayed
 * RetryTask to one drag, so a task carrying an outdated id does nothing. computeViewport derives a
 * new ViewTransform from the current cameraSettings. applyLayout clears the image caches, installs
 * that transform and sets BoardRenderer.scale; each animation frame calls drawFrame on the game
 * view and then sleeps 10 ms.
 */
package app.board;

import app.game.GameView;
import app.render.BoardRenderer;
import app.render.ShapeProvider;
import app.serial.support.JsonDecoderBase;

import world.WorldView;

import com.solderio.global.GameUtils;
import com.solderio.global.ImageCache;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import kotlin.jvm.functions.Function0;

import geom.CartesianVector;
import geom.Point2;
import geom.Shape;
import geom.Vector;
import geom.Vectors;

public final class BoardController {
    /**
     * Incremented by each beginDrag; delayed snap tasks compare the id they captured against this
     * value.
     */
    public int attempt;
    public final LevelSession game;
    /**
     * The drag in progress, or null when there is none; finishDrag sets it back to null.
     */
    public DragSession session;

    public BoardController(LevelSession game) {
        this.game = game;
    }

    /**
     * Empties the simulator's paint and its three caches, then replaces cameraSettings with the
     * viewport computed around snapTarget, so drawing uses the new view from the next frame on.
     */
    public final void applyLayout(DragSession session, VPos snapTarget, float scaleFactor, Vector offset) {
        LevelSession game = this.game;
        ImageCache simulator = game.simulator;
        simulator.logIfOversized();
        simulator.paint = null;

        simulator.tileCache.clear();
        simulator.paintCache.clear();
        simulator.namedCache.clear();

        ViewTransform newTransform = computeViewport(
                snapTarget,
                scaleFactor,
                offset
        );
        game.cameraSettings = newTransform;

        // Renderer scale is the drag's starting world width over the new width, e.g. a start width
        // of 10 zoomed once by 0.93 gives 10 / 9.3 ≈ 1.075.
        BoardRenderer.scale = (float) (session.startPos.width / newTransform.worldView.width);
    }

    /**
     * Acts only for the current drag (attemptId equals attempt) and only before the zoom-in has
     * run. If the hold point moved less than 1% of zoom since the last check, it zooms in over
     * five steps; otherwise it checks again a second later. In both cases startPoint moves up to
     * lastPoint, so the next check measures only new movement.
     */
    public final void scheduleSnap(int attemptId) {
        try {
            DragSession session = this.session;
            if (session != null && !session.active && this.attempt == attemptId) {
                VPos target = session.lastPoint;

                Point2 raw = GameUtils.toPoint(session.startPoint);
                Point2 targetPoint = GameUtils.toPoint(target);
                double distance = raw.distanceTo(targetPoint);

                LevelSession levelSession = this.game;

                float zoom = levelSession.zoom;

                // With a zoom of 1000 the threshold is 10 screen units between the previous and
                // latest hold points.
                if (distance < (double)zoom * 0.01d) {
                    for(int step = 1; step < 6; step = step + 1) {
                        Shape shape = session.node.getShape();

                        Vector.helpers.getClass();
                        CartesianVector zero = Vectors.ZERO;

                        // Each step starts from the cameraSettings the previous step installed, so
                        // the 0.93 factor compounds: after five steps the world width is 0.93^5 ≈
                        // 0.70 of the start.
                        ViewTransform transform = computeViewport(target, 0.93f, zero);
                        double margin = 1 - 0.05;

                        CartesianVector correction;
                        l1:
                        {
                            // keep the shape inside the visible area, otherwise pull the view towards it
                            if (!(transform.toScreenX(shape.getMinX()) < transform.viewWidth * 0.05) && !(transform.toScreenY(shape.getMinY()) > transform.viewHeight * margin) && !(transform.toScreenX(shape.getMaxX()) > transform.viewWidth * margin) && !(transform.toScreenY(shape.getMaxY()) < transform.viewHeight * 0.05)) {
                                correction = zero;
                            } else {
                                // When any shape edge falls outside the 5% margin, the view is
                                // shifted from the current screen centre toward the shape centre.
                                // The shift is scaled to zoom/9 pixels, taken in world units.
                                float centerX = levelSession.zoom / 2.0f;
                                float centerY = levelSession.baseHeight / 2.0f;
                                ViewTransform vt = levelSession.cameraSettings;
                                if (vt == null) {
                                    vt = null;
                                }
                                Point2 snapped = new Point2(vt.toWorldX(centerX), vt.toWorldY(centerY));
                                double max = vt.toWorldWidth(levelSession.zoom / 9.0f);
                                correction = JsonDecoderBase.normalizeScaled(snapped.vectorTo(shape.getCenter()), max);
                            }
                        }

                        TouchItem touch = session.touch;
                        if (touch != null) {
                            CartesianVector pending = touch.pendingPath;
                            if (pending != null) {
                                zero = pending;
                            }
                            // Corrections add up in pendingPath, starting from zero on the first
                            // step, so finishDrag can undo the total in five equal parts.
                            touch.pendingPath = JsonDecoderBase.addVectors(zero, correction);
                        }
                        // Once active is set, later tasks for this drag fail the outer check, and
                        // the one-second reschedule below is skipped.
                        session.active = true;
                        session.currentPoint = target;
                        this.applyLayout(session, target, 0.93f, correction);
                        GameView view = levelSession.host.gameView;

                        (view == null ? null : view).drawFrame(true);
                        // The sleep is skipped after the fifth frame, so the loop ends without a
                        // trailing pause.
                        if (step != 5) {
                            long m = 10L;
                            Thread.sleep(m);
                        }
                    }
                }

                if (!session.active) {
                    long delay = 1000L;
                    LevelProgress.scheduleDelayed(delay, new RetryTask(this, attemptId, 1));
                }
                session.startPoint = session.lastPoint;
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, including the checked
            // InterruptedException that Thread.sleep may raise.
            throw wrapThrowable(throwable);
        }
    }

    /**
     * Shrinks the world width by scale around pos: dx, dy is pos minus the screen centre, and the
     * world point under pos is shifted by -dx and +dy times toWorldWidth(scale). The new edges are
     * that point minus half the scaled width and height, plus offset. Example: with pos at the
     * centre, width 10 and scale 0.93, the new width is 9.3 and the x edge is worldX − 4.65 +
     * offset.x.
     */
    public final ViewTransform computeViewport(VPos pos, float scale, Vector offset) {
        LevelSession levelSession = this.game;
        ViewTransform viewTransform = levelSession.cameraSettings;
        ViewTransform cameraSettings = null;

        ViewTransform result = (viewTransform != null) ? viewTransform : cameraSettings;
        ViewTransform transform = levelSession.cameraSettings;

        if (transform != null) {
            cameraSettings = transform;
        }

        WorldView viewRect = cameraSettings.worldView;
        float cenX = cameraSettings.viewWidth / 2.0f;
        float dx = pos.x - cenX;
        float cenY = cameraSettings.viewHeight / 2.0f;
        float dy = pos.y - cenY;
        Point2 screenPos = cameraSettings.screenToWorld(pos);

        double offsetX = cameraSettings.toWorldWidth(scale) * -dx;

        double offsetY = cameraSettings.toWorldWidth(scale) * dy;
        double worldX = screenPos.x + offsetX;
        double worldY = screenPos.y + offsetY;

        double w = viewRect.width;
        double sw = w * scale;

        double halfSw = sw / 2.0d;

        double scaledVec1 = (worldX - halfSw) + offset.getX();

        // The world view holds no height: the height half comes from the visible world height.
        double halfHeight = cameraSettings.getVisibleHeight() * scale / 2.0d;
        double scaledVec2 = (worldY - halfHeight) + offset.getY();

        // WorldView takes the width and the two edge coordinates; withWorldView copies every other
        // transform field from the current view.
        WorldView newRect = new WorldView(sw, scaledVec1, scaledVec2);

        result = withWorldView(result, newRect);
        return result;
    }

    /**
     * When the drag never zoomed in, the session is simply dropped; otherwise the view zooms back
     * out over five frames before the session is cleared.
     */
    public final void finishDrag() {
        try {
            DragSession session = this.session;
            if (session == null || !session.active) {
                this.session = null;
                return;
            }
            double w1 = session.startPos.width;
            ViewTransform current = this.game.cameraSettings;
            double w2 = (float) (current == null ? null : current).worldView.width;
            double d = w1 / w2;

            // Per-step factor is the fifth root of startWidth / currentWidth, e.g. a ratio of 1 /
            // 0.6957 ≈ 1.4375 gives about 1.075 per step, so five steps restore the width. Each
            // step also moves by minus one fifth of the accumulated pendingPath.
            double scale = Math.pow(d, 0.2d);

            for (int step = 0; step < 5; step = step + 1) {
                VPos pos = session.currentPoint;
                float appliedScale = (float) scale;
                CartesianVector correction;
                TouchItem touch = session.touch;
                if (touch != null) {
                    CartesianVector pending = touch.pendingPath;
                    if (pending != null) {
                        CartesianVector divided = JsonDecoderBase.divideVector(pending, 5.0d);
                        correction = JsonDecoderBase.negateVector(divided);
                    } else {
                        correction = null;
                    }
                } else {
                    correction = null;
                }
                if (correction == null) {
                    Vector.helpers.getClass();
                    correction = Vectors.ZERO;
                }

                this.applyLayout(session, pos, appliedScale, correction);
                LevelSession levelSession = this.game;
                GameView view = levelSession.host.gameView;

                view = (view == null) ? null : view;

                view.drawFrame(true);
                long m1 = 10L;
                Thread.sleep(m1);
            }

            LevelSession levelSession = this.game;
            ViewTransform transform = levelSession.cameraSettings;

            ViewTransform result = (transform == null) ? null : transform;
            WorldView originalView = session.startPos;
            // After the stepped animation, the exact starting world view is put back, so the
            // camera ends on the original view rather than on the result of five float-rounded
            // steps.
            ViewTransform restored = withWorldView(result, originalView);
            levelSession.cameraSettings = restored;

            ImageCache imageCache = levelSession.simulator;
            imageCache.clear();
            BoardRenderer.scale = 1.0f;
            this.session = null;
        } catch (Throwable throwable) {
            throw wrapThrowable(throwable);
        }
    }

    /**
     * Starts a drag with the start, last and current points all at pos, and records the present
     * world view as the view to restore at the end.
     */
    public final void beginDrag(VPos pos, ShapeProvider shape, TouchItem touch) {
        LevelSession levelSession = this.game;
        ViewTransform transform = levelSession.cameraSettings;
        ViewTransform result = (transform == null) ? null : transform;
        WorldView initialRect = result.worldView;
        DragSession session = new DragSession(initialRect, pos, pos, shape, pos, touch);
        this.session = session;
        // Incrementing attempt invalidates tasks scheduled by earlier drags; the new RetryTask
        // calls scheduleSnap one second later with this id.
        int attemptId = attempt + 1;
        attempt = attemptId;
        long delay = 1000L;
        Function0 task = new RetryTask(this, attemptId, 0);
        LevelProgress.scheduleDelayed(delay, task);
    }

    /**
     * The view with its world view replaced (the data class copy with only worldView changed).
     */
    private static ViewTransform withWorldView(ViewTransform t, WorldView worldView) {
        return t.copy(t.viewWidth, t.viewHeight, t.x0, t.y0, t.ballsZWidth, worldView, t.origWorldView, t.effViewWidth);
    }

    /**
     * Generic rethrow: the unchecked cast lets any Throwable, checked or not, propagate unwrapped,
     * so callers never receive a RuntimeException value from it.
     */
    private static <T extends Throwable> RuntimeException wrapThrowable(Throwable e) throws T {
        throw (T) e;
    }
}
