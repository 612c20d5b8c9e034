/*
 * Robolectric tests that drive the game view with synthetic touch gestures on lev1.ps and check
 * where a library piece ends up. openLevel must run first: it builds MainActivity, takes the
 * active game from LevelProgress, shows the surfaces and enters the level. dragPieceTo then
 * carries the first library piece to a screen point in steps. Each test compares the scheduler
 * container's body count, the session's user and library objects or its snapshot history before
 * and after the gesture.
 */
package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.MainGameActivityHelper;
import app.game.NonEmptyItems;
import app.game.SceneItem;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.SimulCommand;
import com.solderio.global.VPos;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import physics.Solid;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {
    /**
     * Every event of one gesture must get the same down time (the gesture's start), while the
     * event time is the current uptime, so the moves of a drag read as one gesture.
     */
    private static void touch(MainGameActivityHelper host, long down, int action, float x, float y) {
        host.gameView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Opens lev1.ps (no first-start help) the way the level list does, its library panel open. */
    private static MainGameActivityHelper openLevel() throws Exception {
        // The activity must be set up before getActiveGame is read, or there is no active game
        // yet.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        AppStart.showSurfaces();
        LevelProgress.enterLevel(host, "lev1.ps", true);
        // The second of idle time lets the level load and its panel settle before any touch is
        // sent.
        AppStart.idle(1000);
        return host;
    }

    /** Drags the library's first piece, taken at its centre, to the screen point x, y. */
    private static void dragPieceTo(MainGameActivityHelper host, float x, float y) throws Exception {
        SceneItem slot = (SceneItem) ((List<?>) host.gameStore.worldObjects.items).get(0);
        Solid plank = (Solid) ((NonEmptyItems) slot.payload).items.get(0);
        // The piece's centre is in the slot's own coordinates, so the slot's transform, not the
        // camera, gives its screen point.
        VPos from = slot.transform.worldToScreen(plank.getShape().getCenter());
        long t = SystemClock.uptimeMillis();
        touch(host, t, MotionEvent.ACTION_DOWN, from.x, from.y);
        // Twenty moves about 30 ms apart, each at fraction i/20 of the way: from x 1800 to 700,
        // move 10 lands at 1250 and move 20 at 700.
        for (int i = 1; i <= 20; i++) {
            AppStart.idle(30);
            touch(host, t, MotionEvent.ACTION_MOVE, from.x + (x - from.x) * i / 20, from.y + (y - from.y) * i / 20);
        }
        touch(host, t, MotionEvent.ACTION_UP, x, y);
        // The second after the release gives the drop time to be handled before the caller
        // asserts.
        AppStart.idle(1000);
    }

    @Test
    public void aPieceDraggedFromTheLibraryOntoTheBoardIsPlaced() throws Exception {
        MainGameActivityHelper host = openLevel();
        LevelSession session = host.gameStore;
        // Counted before the drop, this is also the index at which the placed piece is appended.
        int bodies = host.gameLoop.scheduler.container.objects.size();
        dragPieceTo(host, 700, 600);
        assertEquals(bodies + 1, host.gameLoop.scheduler.container.objects.size());
        assertEquals(1, session.userObjects().size());
        assertTrue(session.worldObjects.libObjects.isEmpty());
        // the piece's id is new in the level: the board draws it as itself, not as the target
        Object piece = host.gameLoop.scheduler.container.objects.get(bodies);
        // Comparing with the target body checks that the placed piece is a distinct object.
        assertNotEquals(session.getTargetBody(), piece);
    }

    @Test
    public void aPlacedPieceDraggedOnTheBoardFollowsTheFinger() throws Exception {
        MainGameActivityHelper host = openLevel();
        LevelSession session = host.gameStore;
        int bodies = host.gameLoop.scheduler.container.objects.size();
        dragPieceTo(host, 700, 600);
        Solid piece = (Solid) host.gameLoop.scheduler.container.objects.get(bodies);
        // Once placed, the piece is mapped to the screen by the camera settings, no longer by the
        // slot's transform.
        VPos at = session.cameraSettings.worldToScreen(piece.getShape().getCenter());
        long t = SystemClock.uptimeMillis();
        touch(host, t, MotionEvent.ACTION_DOWN, at.x, at.y);
        // Once the drag has begun (past the first moves), the piece moves as far as the finger.
        VPos midway = null;
        for (int i = 1; i <= 20; i++) {
            AppStart.idle(30);
            touch(host, t, MotionEvent.ACTION_MOVE, at.x - 10 * i, at.y + 10 * i);
            // The position is sampled at move 10 rather than at the start, since the first moves
            // may be spent before the drag takes hold.
            if (i == 10) {
                midway = session.cameraSettings.worldToScreen(piece.getShape().getCenter());
            }
        }
        // From move 10 to the release the finger goes another 100 px left and 100 px down, which
        // is what the asserts expect within 1 px.
        touch(host, t, MotionEvent.ACTION_UP, at.x - 200, at.y + 200);
        AppStart.idle(1000);
        VPos now = session.cameraSettings.worldToScreen(piece.getShape().getCenter());
        assertEquals(midway.x - 100, now.x, 1f);
        assertEquals(midway.y + 100, now.y, 1f);
        // Moving a piece already on the board neither adds nor removes a body.
        assertEquals(bodies + 1, host.gameLoop.scheduler.container.objects.size());
    }

    @Test
    public void aPieceDroppedBackOnThePanelIsNotPlaced() throws Exception {
        MainGameActivityHelper host = openLevel();
        LevelSession session = host.gameStore;
        int bodies = host.gameLoop.scheduler.container.objects.size();
        // x 1800 of the 1920-wide screen lies over the library panel, so the drop lands back on
        // it.
        dragPieceTo(host, 1800, 600);
        assertEquals(bodies, host.gameLoop.scheduler.container.objects.size());
        assertEquals(1, session.worldObjects.libObjects.size());
        // Instead of a new body, the drop leaves a moveInLib command in the snapshot history.
        assertTrue(session.snapshotHistory.contains(SimulCommand.moveInLib));
    }
}
