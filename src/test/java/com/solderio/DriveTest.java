/*
 * Robolectric tests of sign-in, of backing progress up to Drive, of merging the cloud copy back
 * in, and of the consent form. start launches a local Drive server through AppStart before it
 * builds MainActivity. signIn runs the sign-in action, answers the activities it opens, then polls
 * until a Drive write is recorded. The tests read the server's "config" entry as JSON text. After
 * each test the server is closed and both system properties are cleared.
 */
package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import app.game.GoogleSignInAction;
import app.game.MainGameActivityHelper;
import com.solderio.global.AppData;
import com.solderio.global.LevelProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.DriveServer;

/** Sign-in, Drive backup and restore, and consent, through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveTest {
    /**
     * Set only by start(), so it is null when a test fails before that call, hence the null check.
     */
    private DriveServer drive;
    private ActivityController<MainActivity> controller;

    @After
    public void stopServers() {
        if (drive != null) {
            drive.close();
        }
        // System properties are process-wide and would carry over into the next test in the same
        // JVM.
        System.clearProperty("drive.rootUrl");
        System.clearProperty("ump.formRequired");
    }

    private MainGameActivityHelper start() throws Exception {
        drive = AppStart.startDriveServer();
        // The controller is kept so signIn can answer the activities launched from it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return LevelProgress.INSTANCE.getActiveGame();
    }

    /** The sign-in prompt's button (GoogleSignInAction); then waits until the sync wrote to Drive. */
    private void signIn(MainGameActivityHelper host) throws Exception {
        new GoogleSignInAction(host.gameStore, false).invoke(null);
        AppStart.answerActivities(controller);
        // Polls at most 100 times at 100 ms, about 10 s, and a write timestamp of zero means
        // nothing has been written yet.
        for (int i = 0; i < 100 && host.getAppData().getLastWriteDriveTs() == 0; i++) {
            AppStart.idle(100);
        }
    }

    @Test
    public void signingInBacksTheProgressUpToDrive() throws Exception {
        MainGameActivityHelper host = start();
        // Local progress is set before sign-in so the sync has something to upload.
        host.gameStore.updatePoints(7);
        host.getAppData().forLevel("lev37.ps").setPassed(true);
        signIn(host);
        assertTrue(DriveSyncKt.isDriveAccessGranted(host));
        String config = drive.content("config");
        // The JSON is passed as the failure message so a failing assert shows what was written.
        assertTrue(config, config.contains("\"points\":7"));
        assertTrue(config, config.contains("{\"name\":\"lev37.ps\",\"isPassed\":true"));
    }

    @Test
    public void aConfigOnDriveIsMergedIntoTheProgressAndWrittenBack() throws Exception {
        MainGameActivityHelper host = start();
        host.gameStore.updatePoints(5);
        AppData.LevelContext level = host.getAppData().forLevel("lev37.ps");
        level.setNumHintsUsed(2);
        // The cloud copy has 12 points against 5 locally, 1 hint against 2 locally, and 3
        // attempts.
        drive.put("config", "{\"points\":12,\"levels\":[{\"name\":\"lev37.ps\",\"isPassed\":true,\"isPassedWithSensor\":false,"
                + "\"attempts\":3,\"hints\":1}],\"appVersion\":1}");
        signIn(host);
        // the higher points, the pass OR-ed in, the higher hint count, the cloud's attempts
        assertEquals(12, host.getAppData().getPoints());
        assertTrue(level.isPassed());
        assertEquals(2, level.getNumHintsUsed());
        assertEquals(3, level.getAttemptsNum());
        // The merged result, not the old cloud copy, ends up back on the server.
        assertTrue(drive.content("config").contains("\"points\":12"));
    }

    @Test
    public void theConsentFormShowsWhileTheStandInRequiresOne() throws Exception {
        // The property is set before start so it is in place while the activity is set up.
        System.setProperty("ump.formRequired", "true");
        start();
        AppStart.idle(100);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(entry -> entry.msg.equals("event consent_form_shown")));
        // Clicking the positive button answers the form.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle(100);
        // answered, the form is loaded again on its dismissal but not shown again
        assertFalse(form.isShowing());
        // assertSame shows that dismissing the form created no new dialog.
        assertSame(form, ShadowDialog.getLatestDialog());
        // the level menu now offers to change the choice
        assertTrue(LevelProgress.INSTANCE.getActiveGame().getAppData().isConsentGiven());
    }
}
