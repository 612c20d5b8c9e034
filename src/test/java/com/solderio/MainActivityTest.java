/*
 * Robolectric tests that launch MainActivity and inspect the game host that LevelProgress.INSTANCE
 * returns as the active game. The first test changes the points and opens a level, then destroys
 * the activity and launches it again. It checks that a different host object carries the same
 * points, level name and saved level. The second test counts analytics log lines containing
 * phys_error: of two back-to-back errors the logger reports only the first, and it reports again
 * once its session time is set back by more than ten seconds.
 */
package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import app.game.MainGameActivityHelper;
import app.game.TutorialHandler;
import com.solderio.global.LevelProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void aRelaunchRestoresThePointsAndTheOpenLevel() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        host.gameStore.updatePoints(12);
        LevelProgress.enterLevel(host, "lev37.ps", false);
        // The level as the player left it, stored the way a moved piece stores it.
        new TutorialHandler(host.gameStore, 20).invoke(host.gameStore.getLevelData());
        // Running pause, stop and destroy in that order closes the activity fully, so the second
        // launch has to rebuild its state rather than reuse the first instance.
        first.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper again = LevelProgress.INSTANCE.getActiveGame();
        // A different host proves that the checks below read values restored into a fresh object,
        // not the old one.
        assertNotSame(host, again);
        assertEquals(12, again.gameStore.points);
        assertFalse(again.isTestBuild);
        assertEquals("lev37.ps", again.gameStore.getLoadedLevelName());
        // A saved level that fails to load is dropped; this one loaded.
        assertNotNull(again.getAppData().forLevel("lev37.ps").getSavedLevel());
    }

    @Test
    public void errorsSendAtMostOnePhysErrorEventEveryTenSeconds() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        // ShadowLog keeps the entries logged during startup, so the test compares against this
        // baseline instead of zero.
        int before = physErrorEvents();
        host.logger.logError("first", new IllegalStateException());
        host.logger.logError("second", new IllegalStateException());
        assertEquals(before + 1, physErrorEvents());
        // Ten seconds later (the throttle's stamp moved back) the next error is reported again.
        MainGameActivityHelper.eventLogger.sessionTime -= 10_001L;
        host.logger.logError("third", new IllegalStateException());
        assertEquals(before + 2, physErrorEvents());
    }

    private static int physErrorEvents() {
        // Each log line under the analytics tag whose message contains phys_error counts as one
        // event.
        return (int) ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(entry -> entry.msg.contains("phys_error")).count();
    }
}
