package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.board.Placement;
import app.board.PlacementFactory;
import app.game.MainGameActivityHelper;
import app.game.NonEmptyItems;
import app.game.SceneItem;
import app.hint.ButtonWidget;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import geom.Point2;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import physics.Particle;
import physics.Solid;

/** The board's touch jobs past placing a piece: joining, turning, undo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTouchTest {
    private static long down;

    private static void touch(MainGameActivityHelper host, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            down = now;
        }
        host.gameView.onTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
    }

    private static void drag(MainGameActivityHelper host, VPos from, VPos to) throws Exception {
        touch(host, MotionEvent.ACTION_DOWN, from.x, from.y);
        for (int i = 1; i <= 20; i++) {
            AppStart.idle(30);
            touch(host, MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
        }
        touch(host, MotionEvent.ACTION_UP, to.x, to.y);
        AppStart.idle(1000);
    }

    /** A two-finger event: pointer 0 at a, pointer 1 at b. */
    private static void touch(MainGameActivityHelper host, int action, VPos a, VPos b) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = a.x;
        at[0].y = a.y;
        at[1].x = b.x;
        at[1].y = b.y;
        host.gameView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void doubleTap(MainGameActivityHelper host, float x, float y) throws Exception {
        for (int i = 0; i < 2; i++) {
            touch(host, MotionEvent.ACTION_DOWN, x, y);
            AppStart.idle(50);
            touch(host, MotionEvent.ACTION_UP, x, y);
            AppStart.idle(60);
        }
        // the next tap comes over 300 ms later, so it makes no double tap with these
        Thread.sleep(300);
    }

    /** Opens a level as a return to it does (no intro), its library panel open. */
    private static MainGameActivityHelper openLevel(String name) throws Exception {
        AppStart.endLastGame();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        AppStart.showSurfaces();
        LevelProgress.enterLevel(host, name, false);
        AppStart.idle(1000);
        return host;
    }

    /** Drags the library's n-th piece, taken at its centre, to the world point x, y of the board. */
    private static void place(MainGameActivityHelper host, int n, double x, double y) throws Exception {
        SceneItem slot = (SceneItem) ((List<?>) host.gameStore.worldObjects.items).get(n);
        Point2 center = slot.payload instanceof JointLibObj ? ((JointLibObj) slot.payload).shape().getCenter()
                : ((Solid) ((NonEmptyItems) slot.payload).items.get(0)).getShape().getCenter();
        drag(host, slot.transform.worldToScreen(center), host.gameStore.cameraSettings.worldToScreen(new Point2(x, y)));
    }

    private static List<Solid> bodies(MainGameActivityHelper host) {
        return new ArrayList<>((List<Solid>) (List<?>) host.gameLoop.scheduler.container.objects);
    }

    /** Turns the selected piece level by its handle, about the piece's centre. */
    private static void turnLevel(MainGameActivityHelper host, Solid piece) throws Exception {
        LevelSession session = host.gameStore;
        double angle = piece.getShape().getAngle();
        Placement handle = PlacementFactory.buildPlacementOf(session.aimer);
        Point2 c = handle.bottomRight;
        double dx = handle.topLeft.x - c.x, dy = handle.topLeft.y - c.y;
        Point2 to = new Point2(c.x + dx * Math.cos(-angle) - dy * Math.sin(-angle), c.y + dx * Math.sin(-angle) + dy * Math.cos(-angle));
        drag(host, session.cameraSettings.worldToScreen(handle.topLeft), session.cameraSettings.worldToScreen(to));
    }

    @Test
    public void theNailFromTheLibraryHoldsThePlankOverThePitAndLevel2IsPassed() throws Exception {
        // lev2's pit is wider than a plank: laid from the left floor out over the pit, the plank
        // stays level only while the nail pins its back end to the world
        MainGameActivityHelper host = openLevel("lev2.ps");
        LevelSession session = host.gameStore;
        int bodies = bodies(host).size();
        place(host, 0, 4600, 3100);
        turnLevel(host, bodies(host).get(bodies));
        place(host, 1, 3760, 3100);
        assertTrue(session.selectedObjects.isEmpty());
        session.playButton.update();
        AppStart.idle(500);
        // the run's world holds the nail on the plank
        assertEquals(1, ((Particle) bodies(host).get(bodies)).pairs.size());
        for (int i = 0; i < 100 && !session.levelEnded; i++) {
            AppStart.idle(100);
        }
        assertTrue(session.getLevelContext().isPassed());
    }

    @Test
    public void aDoubleTapStartsTheRunAndAnotherStopsIt() throws Exception {
        // on lev2 with nothing placed the ball takes seconds to come to rest in the pit, and the
        // second double tap comes well before that
        MainGameActivityHelper host = openLevel("lev2.ps");
        VPos empty = host.gameStore.cameraSettings.worldToScreen(new Point2(5000, 7000));
        doubleTap(host, empty.x, empty.y);
        // the run starts and stops on the game loop's thread, when it takes the task
        for (int i = 0; i < 30 && host.gameLoop.idle; i++) {
            AppStart.idle(100);
        }
        assertFalse(host.gameLoop.idle);
        doubleTap(host, empty.x, empty.y);
        for (int i = 0; i < 30 && !host.gameLoop.idle; i++) {
            AppStart.idle(100);
        }
        assertTrue(host.gameLoop.idle);
        assertFalse(host.gameStore.levelEnded);
    }

    @Test
    public void aSwipeAcrossAJointDuringTheRunCutsIt() throws Exception {
        // lev2 breaks joints: its stick, standing on the right block, is held by a thread from a point
        // of the world
        MainGameActivityHelper host = openLevel("lev2.ps");
        host.gameStore.playButton.update();
        // the run starts on the game loop's thread; with nothing placed it lasts some seconds, and
        // the swipe below comes well within them
        for (int i = 0; i < 30 && host.gameLoop.idle; i++) {
            AppStart.idle(100);
        }
        Particle stick = (Particle) bodies(host).get(4);
        assertEquals(1, stick.pairs.size());
        // a swipe across the thread's middle; no point of it lands on the thread itself, where a
        // step that only touches it may not count
        kotlin.Pair<?, ?> ends = app.board.SceneUtils.getSegmentEnds(stick.pairs.get(0));
        Point2 a = (Point2) ends.getFirst(), b = (Point2) ends.getSecond();
        Point2 mid = new Point2((a.x + b.x) / 2, (a.y + b.y) / 2);
        LevelSession session = host.gameStore;
        for (int i = 0; i <= 20; i++) {
            VPos at = session.cameraSettings.worldToScreen(new Point2(mid.x - 475 + 50 * i, mid.y));
            touch(host, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, at.x, at.y);
            AppStart.idle(10);
        }
        VPos to = session.cameraSettings.worldToScreen(new Point2(mid.x + 500, mid.y));
        touch(host, MotionEvent.ACTION_UP, to.x, to.y);
        // the joint is unlinked on the game loop's thread, when it takes the task
        for (int i = 0; i < 30 && !stick.pairs.isEmpty(); i++) {
            AppStart.idle(100);
        }
        assertTrue(stick.pairs.isEmpty());
        assertFalse(host.gameStore.levelEnded);
    }

    @Test
    public void undoTakesTheBoardBackToBeforeTheLastDrop() throws Exception {
        MainGameActivityHelper host = openLevel("lev2.ps");
        LevelSession session = host.gameStore;
        place(host, 0, 4100, 3100);
        int bodies = bodies(host).size();
        place(host, 0, 7500, 3300);
        assertEquals(bodies + 1, bodies(host).size());
        session.menuScreen.rightButton.update();
        AppStart.idle(1500);
        assertEquals(bodies, bodies(host).size());
        assertEquals(2, session.worldObjects.libObjects.size());
    }

    @Test
    public void theTurnHandleTurnsThePieceAroundItsCentre() throws Exception {
        MainGameActivityHelper host = openLevel("lev1.ps");
        LevelSession session = host.gameStore;
        int bodies = bodies(host).size();
        place(host, 0, 5000, 5000);
        Solid plank = bodies(host).get(bodies);
        double angle = plank.getShape().getAngle();
        Placement handle = PlacementFactory.buildPlacementOf(session.aimer);
        VPos from = session.cameraSettings.worldToScreen(handle.topLeft);
        VPos pivot = session.cameraSettings.worldToScreen(handle.bottomRight);
        // a quarter turn of the handle about the piece's centre
        VPos to = new VPos(pivot.x - (from.y - pivot.y), pivot.y + (from.x - pivot.x));
        drag(host, from, to);
        double turned = Math.abs(plank.getShape().getAngle() - angle) % Math.PI;
        assertEquals(Math.PI / 2, turned, 0.05);
        assertEquals(pivot.x, session.cameraSettings.worldToScreen(plank.getShape().getCenter()).x, 1f);
    }

    @Test
    public void aPieceDroppedOverAnotherTurnsPlayRedAndTheRunIsRefused() throws Exception {
        MainGameActivityHelper host = openLevel("lev2.ps");
        LevelSession session = host.gameStore;
        place(host, 0, 4100, 3100);
        assertTrue(session.selectedObjects.isEmpty());
        // the second plank crosses the first: both are reported
        place(host, 0, 4150, 3100);
        assertEquals(2, session.selectedObjects.size());
        assertEquals(0xFFFF0000, session.playButton.getColor());
        session.playButton.update();
        AppStart.idle(500);
        assertTrue(host.gameLoop.idle);
    }

    @Test
    public void aLooseNailAndASpringWithOneEndAreReported() throws Exception {
        MainGameActivityHelper host = openLevel("joints-help-page.ps");
        LevelSession session = host.gameStore;
        // the nail on empty board, the spring from a plank down into the air
        place(host, 0, 3000, 5000);
        place(host, 1, 5000, 2200);
        assertEquals(2, session.levelObjects.size());
        assertTrue(session.selectedObjects.contains(session.levelObjects.get(0)));
        assertTrue(session.selectedObjects.contains(session.levelObjects.get(1)));
    }

    @Test
    public void aDragOnTheTargetShowsThatItCannotBeMoved() throws Exception {
        // the target's body is made unlocked (the level's own bodies are locked unless their file says no)
        MainGameActivityHelper host = openLevel("lev37.ps");
        VPos block = host.gameStore.cameraSettings.worldToScreen(new Point2(7700, 3550));
        touch(host, MotionEvent.ACTION_DOWN, block.x, block.y);
        for (int i = 1; i <= 5; i++) {
            AppStart.idle(30);
            touch(host, MotionEvent.ACTION_MOVE, block.x + 40 * i, block.y);
        }
        String hint = host.activity.getString(R.string.hint_piece_not_movable);
        assertTrue(host.gameStore.uiControls.stream().anyMatch(c -> c instanceof ButtonWidget && ((ButtonWidget) c).text.equals(hint)));
        touch(host, MotionEvent.ACTION_UP, block.x + 200, block.y);
    }

    @Test
    public void aDragOnTheEmptyBoardPansTheCamera() throws Exception {
        // lev1's level info lets the camera move sideways
        MainGameActivityHelper host = openLevel("lev1.ps");
        double x0 = host.gameStore.cameraSettings.worldView.x0;
        VPos empty = host.gameStore.cameraSettings.worldToScreen(new Point2(5000, 7000));
        drag(host, empty, new VPos(empty.x - 400, empty.y));
        // the world follows the finger to the left: the camera moves right
        assertTrue(host.gameStore.cameraSettings.worldView.x0 > x0 + 1000);
    }

    @Test
    public void holdingADraggedPieceStillZoomsInAndTheDropZoomsBack() throws Exception {
        MainGameActivityHelper host = openLevel("lev37.ps");
        SceneItem slot = (SceneItem) ((List<?>) host.gameStore.worldObjects.items).get(0);
        VPos from = slot.transform.worldToScreen(((Solid) ((NonEmptyItems) slot.payload).items.get(0)).getShape().getCenter());
        VPos to = host.gameStore.cameraSettings.worldToScreen(new Point2(4000, 5000));
        touch(host, MotionEvent.ACTION_DOWN, from.x, from.y);
        for (int i = 1; i <= 30; i++) {
            AppStart.idle(100);
            touch(host, MotionEvent.ACTION_MOVE, i < 10 ? from.x + (to.x - from.x) * i / 10 : to.x, i < 10 ? from.y + (to.y - from.y) * i / 10 : to.y);
        }
        assertTrue(app.render.BoardRenderer.scale > 1.3f);
        touch(host, MotionEvent.ACTION_UP, to.x, to.y);
        AppStart.idle(1000);
        assertEquals(1f, app.render.BoardRenderer.scale, 0f);
    }

    @Test
    public void twoFingersTurnAPieceOnTheBoard() throws Exception {
        MainGameActivityHelper host = openLevel("lev1.ps");
        LevelSession session = host.gameStore;
        int bodies = bodies(host).size();
        place(host, 0, 5000, 5000);
        Solid plank = bodies(host).get(bodies);
        double angle = plank.getShape().getAngle();
        // both fingers on the plank, 50 px either side of its centre along it
        VPos c = session.cameraSettings.worldToScreen(plank.getShape().getCenter());
        float dx = (float) (50 * Math.cos(angle)), dy = (float) (-50 * Math.sin(angle));
        VPos second = new VPos(c.x - dx, c.y - dy);
        touch(host, MotionEvent.ACTION_DOWN, c.x + dx, c.y + dy);
        touch(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new VPos(c.x + dx, c.y + dy), second);
        // the first finger goes a quarter turn around the second
        for (int i = 1; i <= 20; i++) {
            AppStart.idle(30);
            double t = Math.PI / 2 * i / 20;
            VPos first = new VPos(second.x + (float) (2 * dx * Math.cos(t) - 2 * dy * Math.sin(t)), second.y + (float) (2 * dx * Math.sin(t) + 2 * dy * Math.cos(t)));
            touch(host, MotionEvent.ACTION_MOVE, first, second);
        }
        touch(host, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), second, second);
        touch(host, MotionEvent.ACTION_UP, second.x, second.y);
        AppStart.idle(1000);
        assertEquals(Math.PI / 2, Math.abs(plank.getShape().getAngle() - angle) % Math.PI, 0.1);
        // and its centre stays between the fingers, as its grab offset turned with it
        VPos end = session.cameraSettings.worldToScreen(plank.getShape().getCenter());
        assertEquals(0, Math.hypot(end.x - second.x + dy, end.y - second.y - dx), 50);
    }
}
