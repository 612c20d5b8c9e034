/*
 * Lets a swipe cut a joint. findTarget picks the joint whose midpoint lies nearest the touch,
 * within a fraction of the world view width, and opens a SnapSession. Each onDrag measures swipe
 * velocity and tests whether the swipe segment since the previous sample crosses the joint. On a
 * crossing, the snap animation marks the session released, plays a sound, shows an overlay and
 * queues removal on the game loop. The removal takes either the whole fixture of the joint's
 * thread or only the joint's links.
 */
package app.board;

import android.graphics.Paint;

import app.game.MainGameActivityHelper;
import app.game.SoundManager;
import app.motion.Simulator;
import app.tasks.DelayedRunnable;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import geom.CartesianVector;
import geom.Line;
import geom.Point2;
import geom.Segment;
import geom.Vector;

import physics.Attachable;
import physics.FixtureData;
import physics.ItemPair;
import physics.Joint;
import physics.ObjectContainer;
import physics.Particle;
import physics.Solid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class SnapHandler implements Store {
    /**
     * Shared instance; the handler keeps all per-gesture state in the SnapSession it returns.
     */
    public static final SnapHandler INSTANCE = new SnapHandler();

    public static final void startSnapAnimation(SnapSession session, Function0 onFinish) {
        Simulator fallback = null;
        ViewTransform viewTransform;
        // The overlay carries the joint, the last measured swipe velocity and the current camera
        // settings.
        OverlayState renderer = new OverlayState(session.joint, session.velocity, (viewTransform = com.solderio.global.LevelProgress.currentLevelState().cameraSettings) == null ? null : viewTransform);
        // Set first, so that later drag samples of this session are ignored by onDrag.
        session.released = true;

        com.solderio.global.LevelSession state = com.solderio.global.LevelProgress.currentLevelState();
        MainGameActivityHelper game = state.host;

        SoundManager sound = game.activityHelper;
        if (sound == null) {
            sound = null;
        }
        sound.playSound(sound.errorSoundId, 0.3F);

        // After 1300 ms a kind-0 toggle clears this overlay, unless another overlay has replaced
        // it by then.
        com.solderio.global.LevelProgress.scheduleDelayed(1300L, new SelectionToggle(renderer, 0));
        Simulator gameLoop = com.solderio.global.LevelProgress.currentLevelState().host.gameLoop;
        Simulator loop = gameLoop != null ? gameLoop : fallback;
        // onFinish and the overlay are wrapped in a DelayedRunnable on the loop's executor, so the
        // removal runs on that executor.
        loop.executor.execute(new DelayedRunnable(2, onFinish, renderer));
    }

    @Override
    public final Object findTarget(VPos pos) {
        MainGameActivityHelper activ = com.solderio.global.LevelProgress.activeGame;

        MainGameActivityHelper ui = activ == null ? null : activ;
        Simulator lp = ui.gameLoop;
        Simulator loop = lp == null ? null : lp;

        // No joint can be picked while the loop reports idle.
        if (loop.idle) {
            return null;
        }

        ViewTransform state = com.solderio.global.LevelProgress.currentLevelState().cameraSettings;
        // The touch is converted to the world point that all joint distances are measured from.
        Point2 pickPoint = com.solderio.global.GameUtils.vposToPoint(pos, state == null ? null : state);
        MainGameActivityHelper activ1 = com.solderio.global.LevelProgress.activeGame;
        Simulator simulator = activ1.gameLoop;
        Simulator loop1 = simulator == null ? null : simulator;
        Iterable solidArray = (Iterable) loop1.scheduler.objectView();
        ArrayList jointList = new ArrayList<>();

        // The pairs of every solid are flattened into one list of candidate joints.
        for (Solid solid : (Iterable<Solid>) solidArray) {
            CollectionsKt.addAll(jointList, (Iterable) solid.getPairs());
        }

        // Pairs each joint with the distance from its midpoint to the touch point
        ArrayList joints = new ArrayList<>(10);
        for (Joint joint : (ArrayList<Joint>) jointList) {
            Pair segmentEnds = SceneUtils.getSegmentEnds(joint);
            Point2 start = (Point2) segmentEnds.getFirst();
            Point2 end = (Point2) segmentEnds.getSecond();
            double d = 2;
            // Midpoint example: ends (0,0) and (4,2) give (2,1), and that point's distance to the
            // touch is stored with the joint.
            double distance = new Point2((end.x + start.x) / d, (end.y + start.y) / d).distanceTo(pickPoint);
            joints.add(new Pair(joint, Double.valueOf(distance)));
        }

        // Skips joints whose two ends share the same fixture
        ArrayList arrayList = new ArrayList<>();
        for (Object element : joints) {
            Joint candidate = (Joint) ((Pair) element).getFirst();
            FixtureData fixture = candidate.getSecondAnchor().getSolid().getFixture();
            // A joint whose second anchor's solid has no fixture is kept. A joint whose first
            // anchor or its solid is null is compared against null, so it is also kept.
            if (fixture != null) {
                Attachable anchor = candidate.getFirstAnchor();
                Solid other;
                FixtureData otherFixture;
                if (anchor != null && (other = anchor.getSolid()) != null) {
                    otherFixture = other.getFixture();
                } else {
                    otherFixture = null;
                }
                if (fixture.equals(otherFixture)) {
                    continue;
                }
            }
            arrayList.add(element);
        }

        // Linear scan for the smallest distance; on ties the earlier pair stays, because only a
        // strictly smaller value replaces the best.
        Iterator iterator = arrayList.iterator();
        Object object;
        if (!iterator.hasNext()) {
            object = null;
        } else {
            object = iterator.next();
            if (iterator.hasNext()) {
                double best = ((Number) ((Pair) object).getSecond()).doubleValue();
                do {
                    Object next = iterator.next();
                    double value = ((Number) ((Pair) next).getSecond()).doubleValue();
                    if (Double.compare(best, value) > 0) {
                        object = next;
                        best = value;
                    }
                } while (iterator.hasNext());
            }
        }
        Pair closest = (Pair) object;

        Joint foundIt;

        if (closest != null) {
            foundIt = (Joint) closest.getFirst();
            double distance = ((Number) closest.getSecond()).doubleValue();
            ViewTransform currentVT = com.solderio.global.LevelProgress.currentLevelState().cameraSettings;
            // The nearest joint is accepted only when it is closer than 8% of the world view
            // width, e.g. under 4 units for width 50; a NaN distance is rejected.
            if (!(distance < (float) (currentVT == null ? null : currentVT).worldView.width * 0.08)) {
                foundIt = null;
            }
        } else {
            foundIt = null;
        }

        if (foundIt != null) {
            // The session records the touch as the swipe start, the current time and the joint.
            return new SnapSession(pos, System.currentTimeMillis(), foundIt);
        }
        return null;
    }

    /**
     * Release and cancel need no action, because a cut is decided only during drags.
     */
    @Override
    public final void onRelease(VPos pos, Object obj) {
    }

    @Override
    public final void onDrag(VPos pos, Object obj) {
        SnapSession session = (SnapSession) obj;
        long time = session.time;

        long currentTimeMillis = System.currentTimeMillis() - time;

        // Skips a sample in the same millisecond as the previous one, which would divide by zero,
        // and any session already released by a cut.
        if (currentTimeMillis != 0 && !session.released) {
            float deltaX = session.start.x - pos.x;
            float elapsed = (float) currentTimeMillis;
            ViewTransform cameraSettings = com.solderio.global.LevelProgress.currentLevelState().cameraSettings;
            // Velocity is screen pixels per millisecond divided by view width, using start minus
            // current: moving 100 px right in 50 ms on a 1000-wide view gives -0.002.
            float velocityX = (deltaX / elapsed) / (cameraSettings == null ? null : cameraSettings).viewWidth;
            float deltaY = (session.start.y - pos.y) / elapsed;
            ViewTransform camera = com.solderio.global.LevelProgress.currentLevelState().cameraSettings;
            float velocityY = deltaY / camera.viewWidth;
            Vector.helpers.getClass();
            session.velocity = new CartesianVector(velocityX, velocityY);
            ViewTransform viewTransform = com.solderio.global.LevelProgress.currentLevelState().cameraSettings;
            Point2 current = com.solderio.global.GameUtils.vposToPoint(pos, viewTransform == null ? null : viewTransform);
            ViewTransform viewTransform2 = com.solderio.global.LevelProgress.currentLevelState().cameraSettings;
            // The swipe segment runs from the previous sample to the current touch, with both ends
            // in world coordinates.
            Segment segment = new Line(com.solderio.global.GameUtils.vposToPoint(session.start, viewTransform2), current, 0);
            Joint joint = session.joint;
            // A joint that belongs to a thread removes the whole thread; any other joint is only
            // unlinked.
            Solid thread = SceneUtils.findThreadEntity(joint);
            Pair segmentEnds = SceneUtils.getSegmentEnds(joint);
            Point2 point1 = (Point2) segmentEnds.getFirst();
            Point2 point2 = (Point2) segmentEnds.getSecond();

            // The swipe cuts the joint when it crosses the joint's segment
            boolean crossed = true;
            if (segment.intersect(new Line(point1, point2, 0)) != null) {
            } else {
                crossed = false;
            }

            if (thread != null) {
                if (crossed) {
                    // A crossing starts the animation, which sets released, so each session cuts
                    // at most once.
                    startSnapAnimation(session, () -> removeThread(thread));
                }
            } else if (crossed) {
                startSnapAnimation(session, () -> removeJoint(session));
            }
            // The swipe start moves to this sample, so the next segment and velocity cover only
            // the latest movement.
            session.start = pos;
            session.time = System.currentTimeMillis();
        }
    }

    @Override
    public final void onCancel(Object obj) {
    }

    /**
     * On the game loop: the cut thread leaves the world with all the bodies of its fixture, so no
     * part of it is left behind.
     */
    public static Object removeThread(Solid thread) {
        ObjectContainer container = com.solderio.global.LevelProgress.activeGame.gameLoop.scheduler.container;
        FixtureData fixture = thread.getFixture();
        // A copy of the fixture members is passed, so the container's changes do not touch the
        // list being handed over. Without a fixture, only the thread itself is removed.
        container.removeObjects(fixture != null ? new ArrayList<>(fixture.members) : Collections.singletonList(thread));
        return Unit.INSTANCE;
    }

    /**
     * On the game loop: the cut joint is unlinked from every body it holds.
     */
    public static Object removeJoint(SnapSession session) {
        ObjectContainer container = com.solderio.global.LevelProgress.activeGame.gameLoop.scheduler.container;
        ItemPair pair = (ItemPair) session.joint;
        for (Particle item : pair.items) {
            // Every item drops the pair before refreshGroups runs, so the refresh sees the joint
            // gone from all of them.
            item.pairs.remove(pair);
        }
        container.refreshGroups();
        return Unit.INSTANCE;
    }
}
