/*
 * Handles touches in one of four modes, fixed at construction, each with its own gesture object.
 * Mode 0 scrolls the world objects panel with a FloatPoint, 1 rotates the selected shape with the
 * aimer through a Snapshot, 2 pans the camera with a Hit, and any other value flings the scene
 * with a HoldSample. findTarget decides whether a gesture starts and builds that object, which
 * onDrag and onRelease then receive, so their casts depend on the same mode. Modes 2 and above
 * also turn short taps into double-tap detection.
 */
package app.board;

import android.graphics.Paint;

import world.WorldView;
import app.game.ResultCallback;
import app.game.SoundManager;
import app.game.TutorialHandler;
import app.motion.Simulator;
import app.events.EventFilter;
import app.render.ChainSource;
import app.render.JointShape;
import app.render.ShapeDrawer;
import app.render.ShapeProvider;
import app.render.SingleSource;
import app.util.SupportUtils;
import app.util3.Helpers;

import com.solderio.LevelInfo;
import com.solderio.SceneMoveParams;
import com.solderio.global.SimulCommand;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import geom.Circle;
import geom.MutableVector;
import geom.Point2;
import geom.Shape;
import geom.Vector;

import physics.Body;
import physics.ItemPair;
import physics.Joint;
import physics.ObjectContainer;
import physics.Solid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class TouchModeHandler implements Store {

    public final int mode;
    public final com.solderio.global.LevelSession game;

    public TouchModeHandler(com.solderio.global.LevelSession gameState, int i) {
        this.mode = i;
        this.game = gameState;
    }

    /**
     * Clears extentB, which the fling writes as the scene velocity; on levels with gravity, the y
     * part of extentA is cleared too.
     */
    public void stopMotion() {
        Simulator sim = game.getSimulation();
        ObjectContainer cont = sim.scheduler.container;
        MutableVector speed = cont.extentB;
        speed.x = 0.0d;
        speed.y = 0.0d;
        LevelInfo info = game.levelInfo;
        LevelInfo levelInfo = info == null ? null : info;
        if (levelInfo.getHasGravity()) {
            cont.extentA.y = 0.0d;
        }
    }

    @Override
    public final void onRelease(VPos pos, Object obj) {
        int mode = this.mode;
        com.solderio.global.LevelSession game = this.game;
        switch (mode) {
            case 0:
                // Scrolling needs no finishing step.
                return;
            case 1: {
                Snapshot snap = (Snapshot) obj;
                SoundManager sound = game.host.activityHelper;
                SoundManager mgr = sound == null ? null : sound;
                // Clears the last position that onDrag feeds to the volume helper through
                // onPosition.
                mgr.volume.lastPosition = null;

                ShapeProvider target = snap.node;
                Paint paint = ShapeDrawer.strokePaint;
                JointShape js = (JointShape) (!(target instanceof JointShape)
                    ? null
                    : target);
                // A pending action is recorded only when the rotated target is a joint shape.
                if (js != null) {
                    SceneUtils.recordPendingAction(game, js);
                }
                TutorialHandler handler = new TutorialHandler(game, 20);
                game.getSimulation().scheduler.runOrInline(new EventFilter(3), new ResultCallback(handler, game));

                return;
            }
            case 2: {
                Hit hit = (Hit) obj;

                VPos hitPos = hit.point;
                Point2 currentTouch = com.solderio.global.GameUtils.toPoint(pos);
                Point2 startTouch = com.solderio.global.GameUtils.toPoint(hitPos);
                double touchDistance = currentTouch.distanceTo(startTouch);
                // The tap limit is 1% of the view width: on a 1080-wide view, a release less than
                // 10.8 px from the touch-down counts as a tap.
                double threshold = this.game.cameraSettings.viewWidth * 0.01;
                // A short tap counts towards a double tap
                if (touchDistance < threshold) {
                    TimerState player = game.host.timerState;
                    TimerState p = player != null
                        ? player
                        : null;
                    // A tap within 300 ms of the previous one resets the stopwatch. Otherwise
                    // lastTime is stamped, so the next quick tap is measured from this one.
                    if (com.solderio.global.GraphicsUtils.isElapsedWithin(300, p
                        .lastTapTime)) {
                        p.gestureFilter.handleDoubleTap();
                        // Zeroed so that the next tap starts a new pair instead of pairing with
                        // this one.
                        p.lastTapTime = 0L;
                    } else {
                        p.lastTapTime = System.currentTimeMillis();
                    }
                }

                return;
            }
            default: {
                HoldSample hold = (HoldSample) obj;
                // The fling stops on every release, before any tap check.
                stopMotion();

                long holdTime = hold.startTime;
                // Only a release within 170 ms of the last sample can be a tap; each drag sample
                // moves that start time forward.
                boolean recent = com.solderio.global.GraphicsUtils.isElapsedWithin(170, holdTime);
                if (recent) {
                    Point2 currentTouch = com.solderio.global.GameUtils.toPoint(pos);
                    Point2 startTouch = com.solderio.global.GameUtils.toPoint(hold.point);
                    double touchDistance = currentTouch.distanceTo(startTouch);
                    // Half the pan's tap limit: 0.5% of the view width, or 5.4 px on a 1080-wide
                    // view, measured from the last drag sample.
                    double threshold = this.game.cameraSettings.viewWidth * 0.005;
                    if (touchDistance < threshold) {
                        TimerState player = game.host.timerState;
                        TimerState p = player != null
                            ? player
                            : null;
                        if (com.solderio.global.GraphicsUtils.isElapsedWithin(300, p
                            .lastTapTime)) {
                            p.gestureFilter.handleDoubleTap();
                            p.lastTapTime = 0L;
                        } else {
                            p.lastTapTime = System.currentTimeMillis();
                        }
                    }
                }

                return;
            }
        }
    }

    @Override
    public final Object findTarget(VPos pos) {
        int mode = this.mode;
        com.solderio.global.LevelSession game = this.game;
        switch (mode) {
            case 0: {
                // Starts only when the panel is expanded and the touch lies inside its bounds.
                if (!game.worldObjects.expanded || !game.worldObjects.getBounds().contains(pos.x, pos.y)) {
                    return null;
                }
                float scroll = game.worldObjects.scrollOffset;
                // Stores the scroll offset at touch-down together with the touch y; onDrag uses
                // the pair as the base of the scroll.
                return new FloatPoint(scroll, pos.y);
            }
            case 1: {
                Placement ps = PlacementFactory.buildPlacementOf(game.aimer);
                if (ps != null) {
                    ShapeProvider node = ps.node;
                    Shape rx = node == null ? null : node.getShape();

                    // Circles, and placements without a node, never start a rotation.
                    if (!(rx instanceof Circle)) {
                        ViewTransform st = game.cameraSettings;
                        VPos w = (st == null ? null : st).worldToScreen(ps.topLeft);
                        float x1 = pos.x;
                        float x2 = w.x;
                        float y1 = pos.y;
                        float y2 = w.y;
                        float distance = (float) Math.hypot(x1 - x2, y1 - y2);
                        float threshold = game.zoom * 0.023f;
                        // The touch must lie within 2.3% of the zoom value, in screen units, of
                        // the placement's top-left corner, e.g. 23 units for zoom 1000.
                        if (distance <= threshold) {
                            SceneUtils.isReady = true;

                            SoundManager sound = game.host.activityHelper;
                            SoundManager mgr = sound == null ? null : sound;
                            mgr.volume.onPosition(pos);

                            double angle = game.aimer.angle;
                            Shape transform = game.selectedTarget.getShape();
                            ShapeProvider target = game.selectedTarget;
                            double c2 = ps.scale;
                            // The snapshot keeps touch-down values that onDrag subtracts from the
                            // current angles, and for chains the shape to rotate.
                            return new Snapshot(angle, c2, transform, target);
                        }
                    }
                }
                return null;
            }
            case 2: {
                SceneMoveParams moveParams = game.levelInfo.getSceneMoveParams();
                boolean movable = moveParams != null && (moveParams.isXMovable() || moveParams.isYMovable());
                // Panning needs at least one movable axis, and when freezing is disabled the
                // simulation must also be idle.
                if (!movable || (Helpers.isFreezeDisabled() && !game.getSimulation().idle)) {
                    return null;
                }
                ViewTransform camera = game.cameraSettings;
                WorldView worldView = camera.worldView;
                Point2 offset = new Point2(worldView.x0, worldView.y0);
                // The hit keeps the touch-down position and the camera origin at that moment.
                return new Hit(pos, offset);
            }
            default: {
                // A fling starts only when the loop is not idle, freezing is disabled and the
                // sensor is not in use.
                boolean v = game.host.gameLoop.idle || !Helpers.isFreezeDisabled()
                    || game.host.getAppData().isSensorUsed();
                if (v) {
                    return null;
                }
                long startTime = System.currentTimeMillis();

                return new HoldSample(pos, startTime);
            }
        }
    }

    @Override
    public final void onDrag(VPos pos, Object obj) {
        int mode = this.mode;
        com.solderio.global.LevelSession session = this.game;
        switch (mode) {
            case 0: {
                FloatPoint touch = (FloatPoint) obj;
                SoundManager sound = session.host.activityHelper;
                SoundManager mgr = sound == null ? null : sound;
                mgr.volume.onPosition(pos);

                float startY = touch.y;
                float deltaY = pos.y - startY;
                // The new offset is the start offset plus vertical travel, and scroll receives the
                // difference from the current offset: start 40, touch-down y 200, now y 230 gives
                // 70, so scroll(30) if the offset is still 40.
                float y = touch.x + deltaY;
                float offset = session.worldObjects.scrollOffset;
                session.worldObjects.scroll(y - offset);
                return;
            }
            case 1: {
                Snapshot snapshot = (Snapshot) obj;
                SoundManager sound = session.host.activityHelper;
                SoundManager mgr = sound == null ? null : sound;
                mgr.volume.onPosition(pos);

                ViewTransform cameraSettings = session.cameraSettings;
                ViewTransform viewTransform = cameraSettings == null ? null : cameraSettings;

                Placement vCache = PlacementFactory.buildPlacementOf(session.aimer);

                Point2 localPoint = viewTransform.screenToWorld(pos);
                // The aim angle is the direction, in world coordinates, from the placement's
                // bottom-right corner to the touch.
                Vector cVa = vCache.bottomRight.vectorTo(localPoint);
                double angle = cVa.getAngle();
                HintRenderer aim = session.aimer;
                aim.angle = angle;
                // The aimer's renderer is switched off while the drag lasts.
                aim.renderer.enabled = false;

                ShapeProvider selected = session.selectedTarget;
                if (selected != null) {

                    if (selected instanceof JointShape) {
                        JointShape jointShape = (JointShape) selected;

                        Shape transform = jointShape.shape;
                        transform.rotate(transform.getAngle() - snapshot.y - (aim.angle - snapshot.x));
                        jointShape.updateEndpoints(session.getSimulation().scheduler);

                    } else if (selected instanceof SingleSource) {

                        SingleSource objects = (SingleSource) selected;
                        Shape transform = objects.node.getShape();
                        transform.rotate(transform.getAngle() - snapshot.y - (aim.angle - snapshot.x));

                    } else if (!(selected instanceof ChainSource)) {
                        throw new NoWhenBranchMatchedException();
                    } else {

                        ChainSource cs = (ChainSource) selected;
                        Shape transform = snapshot.transform;

                        // A chain rotates the shape captured at touch-down, not a shape read from
                        // the provider now.
                        double cA2 = transform.getAngle();
                        double offset = snapshot.y;

                        double currentAngle = aim.angle;
                        double startAngle = snapshot.x;
                        double cA1 = currentAngle - startAngle;

                        double rotation = cA2 - offset - cA1;
                        transform.rotate(rotation);

                        List<Solid> bodies = (List<Solid>) cs.chain.members;

                        // Shifts the joint end attached to each chain body by the same rotation
                        for (Solid b1 : bodies) {

                            List<Joint> joints = (List<Joint>) b1.getJoints();
                            int size = joints.size();
                            int i = 0;

                            while (i < size) {
                                ItemPair pair = (ItemPair) joints.get(i);

                                Body body = pair.first;

                                Body other = pair.second;

                                if (other != null) {

                                    // Adjusts the pair's end that belongs to this chain body: the
                                    // first end if its solid is this body, otherwise the second. A
                                    // pair with no second end adjusts the first.
                                    if (body.getSolid() != b1) {
                                        body = other;
                                    }
                                    body.angle -= rotation;
                                } else {
                                    body.angle -= rotation;
                                }
                                i++;
                            }
                        }
                    }
                }

                SimulCommand lastIteration = SimulCommand.rotate;

                ArrayList<SimulCommand> iters = session.snapshotHistory;

                Object lastIter = CollectionsKt.lastOrNull(iters);

                // rotate is appended only when the history does not already end with it, so one
                // long drag leaves a single entry.
                if (lastIter != lastIteration) {
                    iters.add(lastIteration);
                }
                session.updateSelection();

                return;
            }
            case 2: {
                Hit hit = (Hit) obj;

                List method = (List) session.getSimulation().scheduler.objectView();
                Solid activeBody = session.getActiveBody();
                // The active body, when there is one, joins the objects that set the pan limits.
                Iterable sol = (Iterable) (activeBody != null
                    ? CollectionsKt.plus((Collection) method, activeBody)
                    : method);

                double maxObjX = SupportUtils.maxX(sol);
                double wW = (float) session.cameraSettings.worldView.width;
                // The origin is kept within [minX - 2w, maxX + w] and [minY - 2h, maxY + h], where
                // w is the world view width and h the visible world height. Objects spanning x 0..100 with
                // w 30 allow x from -60 to 130.
                double x1 = maxObjX + wW;

                double minObjX = SupportUtils.minX(sol);
                double wWi = (float) session.cameraSettings.worldView.width;

                double x1i = minObjX - wWi * 2;
                double maxObjY = SupportUtils.maxY(sol);
                double wH = session.cameraSettings.getVisibleHeight();
                double y1 = maxObjY + wH;

                double y1d = SupportUtils.minY(sol);
                double wHi = session.cameraSettings.getVisibleHeight();
                double y1i = y1d - wHi * 2;

                ViewTransform viewTransform = session.cameraSettings;
                ViewTransform view2 = viewTransform == null ? null : viewTransform;

                double originY = view2.worldView.y0;
                double originX = view2.worldView.x0;

                Point2 viewOrigin = new Point2(originX, originY);

                Point2 touchPoint = com.solderio.global.GameUtils.vposToPoint(hit.point, view2);
                Point2 gamePoint = com.solderio.global.GameUtils.vposToPoint(pos, view2);
                Vector viewVector = touchPoint.vectorTo(gamePoint);
                Point2 gridPoint = viewOrigin.minus(viewVector);

                double gridX = view2.worldView.x0;
                double gridY = view2.worldView.y0;
                Point2 currentOrigin = new Point2(gridX, gridY);

                Point2 currentPoint = hit.offset;
                Vector vector1 = currentPoint.vectorTo(currentOrigin);
                // The net target is the touch-down origin minus the finger's world travel: start
                // origin (10,5), current (12,5) and travel (3,0) give (9,5) minus (2,0) = (7,5).
                Point2 targetOrigin = gridPoint.minus(vector1);

                double pointX = targetOrigin.x;
                double pointY = targetOrigin.y;

                // Only movable axes follow the drag
                double targetX = gridX;
                double targetY = gridY;

                LevelInfo info = session.levelInfo;

                SceneMoveParams m = info.getSceneMoveParams();
                if (m != null && m.isXMovable()) {
                    targetX = pointX;
                }
                SceneMoveParams m2 = info.getSceneMoveParams();
                if (m2 != null && m2.isYMovable()) {
                    targetY = pointY;
                }

                // Keeps the camera within the bounds of the scene objects
                double clampedX = targetX > x1 ? x1 : targetX;
                double clampedY = targetY > y1 ? y1 : targetY;

                // With the limits in the comment above, a target x of 150 becomes 130 and -80
                // becomes -60; an axis that is not movable keeps the current origin before
                // clamping.
                SceneUtils.cameraTarget = new Point2(
                    clampedX < x1i ? x1i : clampedX, clampedY < y1i ? y1i : clampedY);

                SceneUtils.followSuspended = true;

                return;
            }
            default: {
                HoldSample userData = (HoldSample) obj;
                long startTime = userData.startTime;
                Paint paint = com.solderio.global.GraphicsUtils.sharedPaint;
                long elapsed = System.currentTimeMillis() - startTime;

                // A sample in the same millisecond as the previous one is skipped, since elapsed
                // time divides the travel.
                if (elapsed != 0L) {
                    VPos point = userData.point;
                    float pointX = point.x;
                    float x = pointX - pos.x;
                    float pointY = point.y;
                    float elapsedF = elapsed;
                    float dY = pointY - pos.y;

                    session = this.game;
                    ViewTransform cameraSettings = session.cameraSettings;

                    // Velocity is screen travel per millisecond over view width, using start minus
                    // current: 100 px left in 50 ms on a 1000-wide view gives 0.002.
                    float velocityX = (x / elapsedF) / (cameraSettings != null
                        ? cameraSettings
                        : null).viewWidth;
                    float velocityY = (
                        (dY / elapsedF) / cameraSettings.viewWidth);

                    ObjectContainer objects = session.getSimulation().scheduler.container;
                    MutableVector extentB = objects.extentB;

                    // The sound plays only when the scene was at rest, so a fling that is already
                    // moving stays silent.
                    if (extentB.x == 0.0d && extentB.y == 0.0d) {
                        SoundManager sound = this.game.host.activityHelper;
                        sound.playSound(sound.dropSoundId, 0.3f);
                    }
                    MutableVector velocity = objects.extentB;

                    // Both parts are scaled by 50320, with x negated: velocityX 0.002 sets
                    // extentB.x to -100.64, while y keeps the sign of start minus current.
                    velocity.x = -velocityX * 50320.0d;
                    velocity.y = velocityY * 50320.0d;

                    long currentTime = System.currentTimeMillis();

                    // Each sample becomes the base for the next, so the velocity reflects only the
                    // latest movement and the release check measures from it.
                    userData.point = pos;
                    userData.startTime = currentTime;

                    // Each sample posts a TimeoutTask to run after 200 ms, carrying the sample,
                    // its timestamp and this handler.
                    this.game.postDelayed(200L, new TimeoutTask(
                        userData, currentTime, this));
                }
                return;
            }
        }
    }

    @Override
    public final void onCancel(Object obj) {
    }
}
