package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.MainGameActivityHelper;
import app.game.NavButton;
import app.game.PuzzleAction;
import app.hint.AnimatedItem;
import app.hint.ButtonWidget;
import app.hint.CircleNode;
import app.hint.CrossMarker;
import app.hint.LabelNode;
import app.hint.OvalButton;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-level screens, each opened the way the player opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {
    /** The tutorial with its first-start prompts closed (the undo button's menu, then its close). */
    private static LevelSession tutorial() throws Exception {
        LevelSession session = AppStart.openTutorial().gameStore;
        press(session.menuScreen.rightButton);
        press(session.hudItems.get(1));
        return session;
    }

    @Test
    public void theHintDialogSellsAHintForItsPriceInPoints() throws Exception {
        LevelSession session = tutorial();
        // 5 points, as the tutorial gives: the first group's levels open
        session.updatePoints(5);
        session.host.worldList.updateLevelStates();
        press(session.menuScreen.leftButton);
        AppStart.idle(100);
        // the tutorial's share of 5 points over its 3 pieces: a hint costs 2 points
        assertTrue(texts(session).contains("You have 5 points"));
        assertTrue(texts(session).contains("Not solved yet? The next hint costs 2 points."));
        OvalButton buy = button(session, "Show pieces to add");
        press(buy);
        AppStart.idle(100);
        assertEquals(3, session.points);
        assertEquals(3, session.host.getAppData().getPoints());
        assertEquals(1, session.host.getAppData().forLevel("lev37.ps").getNumHintsUsed());
        // the first piece of the solution, the plank, now stands on the board
        assertEquals(1, session.getSimulation().scheduler.getItems().stream().filter(body ->
                body.getUserData() instanceof PhysplayUserInfo && ((PhysplayUserInfo) body.getUserData()).inLib).count());
        // without enough points the dialog only tells the price
        session.updatePoints(1);
        press(session.menuScreen.leftButton);
        AppStart.idle(100);
        assertTrue(texts(session).contains("A hint must leave you at least 0 points."));
        assertNull(button(session, "Hint"));
    }

    @Test
    public void theLevelMenusTitleLeavesTheGame() throws Exception {
        LevelSession session = tutorial();
        press(session.menuScreen.levelButton);
        AppStart.idle(100);
        OvalButton exit = button(session, "Exit");
        assertNotNull(exit);
        press(exit);
        assertTrue(session.host.activity.isFinishing());
    }

    @Test
    public void aFailedRunOffersRetryAndAfterThreeAttemptsAnotherLevel() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        LevelProgress.enterLevel(host, "lev3.ps", true);
        LevelSession session = host.gameStore;
        session.getLevelContext().setAttemptsNum(3);
        press(session.playButton);
        for (int i = 0; i < 300 && !session.levelEnded; i++) {
            AppStart.idle(100);
        }
        assertTrue(texts(session).contains("Try a different way"));
        assertEquals(2, session.hudItems.size());
        assertNotNull(button(session, "Try another level"));
        // the message (the first label) reads whole above the retry button
        CircleNode retry = (CircleNode) session.hudItems.get(0);
        int messageBottom = lowestTextRow((ButtonWidget) session.uiControls.get(0));
        assertTrue(messageBottom > 0 && messageBottom < retry.getCenterY() - retry.getRadius());
        // the retry button closes the overlay and gives the board back
        press(session.hudItems.get(0));
        AppStart.idle(500);
        assertTrue(session.hudItems.isEmpty());
        assertFalse(session.resultShown);
    }

    @Test
    public void aPassedLevelsCompleteScreenTakesALikeAndNextLeadsToTheList() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        LevelProgress.enterLevel(host, "lev1.ps", true);
        LevelSession session = host.gameStore;
        // the screen the win path shows once the level is passed
        session.getLevelContext().setPassed(true);
        new PuzzleAction(session, 7).invoke();
        AppStart.idle(100);
        NavButton like = (NavButton) session.hudItems.stream().filter(item -> item instanceof NavButton).findFirst().get();
        press(like);
        assertEquals(1, host.getAppData().getLikesNum());
        CrossMarker next = (CrossMarker) session.hudItems.stream().filter(item -> item instanceof CrossMarker).findFirst().get();
        press(next);
        AppStart.idle(1000);
        assertTrue(host.isTestBuild);
    }

    @Test
    public void cornerTapsOpenTheDebugRowWhoseLabelsAct() throws Exception {
        LevelSession session = tutorial();
        // the five taps come within 2 s of the first, however long after the start
        AppStart.idle(2500);
        // top-left, bottom-left, bottom-right, top-right, top-left
        float[][] corners = {{10, 10}, {10, 1070}, {1910, 1070}, {1910, 10}, {10, 10}};
        for (float[] corner : corners) {
            long t = SystemClock.uptimeMillis();
            session.host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
            session.host.gameView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, corner[0], corner[1], 0));
        }
        assertTrue(session.host.testMode);
        LabelNode plus = (LabelNode) session.menuScreen.getItems().stream()
                .filter(item -> item instanceof LabelNode && ((LabelNode) item).text.equals("+")).findFirst().get();
        // "+" adds the level's score to the points
        press(plus);
        assertEquals(5, session.points);
    }

    private static java.util.List<String> texts(LevelSession session) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Object control : session.uiControls) {
            if (control instanceof ButtonWidget) {
                texts.add(((ButtonWidget) control).text);
            }
        }
        return texts;
    }

    /** The lowest row of the label's text (dark pixels) as drawn on a screen-sized bitmap. */
    private static int lowestTextRow(ButtonWidget label) {
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bitmap));
        int lowest = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 200 && Color.red(pixel) < 120 && Color.blue(pixel) < 60) {
                    lowest = y;
                }
            }
        }
        return lowest;
    }

    private static OvalButton button(LevelSession session, String text) {
        for (Object item : session.hudItems) {
            if (item instanceof OvalButton && ((OvalButton) item).text.equals(text)) {
                return (OvalButton) item;
            }
        }
        return null;
    }

    /** A tap on the item, as the board's gestures hand it on (GestureHandler2). */
    private static void press(AnimatedItem item) {
        item.tap();
        item.release();
    }
}
