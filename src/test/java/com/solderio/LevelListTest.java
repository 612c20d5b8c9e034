/*
 * Drives the level list screen under Robolectric on a 1920 by 1080 landscape screen: it starts the
 * activity, draws the list, taps, drags and comes back from a level, then checks pixels and the
 * list's state. Most tests build MainActivity and take the running game from
 * LevelProgress.INSTANCE, while AppStart.openTutorial starts already inside the tutorial level.
 * Taps and drags go as MotionEvents straight to the game view, and AppStart.idle lets time pass so
 * that scheduled work runs. The tests treat isTestBuild as set while the list is shown and cleared
 * inside a level.
 */
package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.MainGameActivityHelper;
import app.imagecache.DiskImageCache;
import app.imagecache.LevelList;
import app.imagecache.LevelMapRenderer;
import app.imagecache.ThumbnailLoader;
import com.solderio.global.LevelProgress;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelListTest {
    @Test
    public void startShowsTheLevelListFromTheShippedLevels() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        assertTrue(host.isTestBuild);
        LevelList list = host.worldList;
        assertFalse(list.getLevels().isEmpty());
        // The session's zoom and base height are set to the bitmap's 1920 by 1080 size before the
        // map is drawn at scale 1, so list coordinates match bitmap pixels.
        host.gameStore.zoom = 1920f;
        host.gameStore.baseHeight = 1080f;
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        LevelMapRenderer.drawLevelMap(list, new Canvas(frame), 1.0F);
        // the four shipped levels, three in the first row and one in the second, each in its framed
        // cell; the second row's next cell is the list's background
        int cellFrame = 0xff37474f;
        // The x values 320, 960 and 1600 are the centres of three 640-pixel columns across the
        // 1920-pixel frame.
        for (int[] xy : new int[][]{{320, 105}, {960, 105}, {1600, 105}, {320, 466}}) {
            assertEquals(cellFrame, frame.getPixel(xy[0], xy[1]));
        }
        // Only four levels are shipped, so the second row's middle cell is empty and must not show
        // the frame colour.
        assertNotEquals(cellFrame, frame.getPixel(960, 466));
    }

    @Test
    public void aTapOpensTheUnlockedLevelAndBackReturnsToTheList() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        assertFalse(host.isTestBuild);
        assertTrue("lev37.ps".equals(host.gameStore.getLoadedLevelName()));
        host.activity.onBackPressed();
        // Back returns to the list through scheduled work, so the loop polls up to 50 times 100 ms
        // for isTestBuild to come back.
        for (int i = 0; i < 50 && !host.isTestBuild; i++) {
            AppStart.idle(100);
        }
        assertTrue(host.isTestBuild);
    }

    @Test
    public void aTapOnALockedLevelLeavesItClosed() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        AppStart.showSurfaces();
        // lev3.ps (group 2, locked at 0 points) stands in the first row's first cell.
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make one tap on the first row's first
        // cell.
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 320, 220, 0));
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 320, 220, 0));
        AppStart.idle(1500);
        // After the tap the list has a non-zero lastUpdate, yet levelState stays null and the list
        // stays up, so the locked level did not open.
        assertNotEquals(0L, host.worldList.lastUpdate);
        assertTrue(host.isTestBuild);
        assertNull(host.worldList.levelState);
    }

    @Test
    public void levelsUnlockWhenThePointsReachTheLowerGroupsScore() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        LevelList list = host.worldList;
        // Group 0 holds one level and group 1 two: group 1 opens at 1*3 points, group 2 at 3 + 2*1.5*3.
        int[][] pointsAndLocks = {{2, 1, 1}, {3, 0, 1}, {11, 0, 1}, {12, 0, 0}};
        // Each row holds the points, then the expected isValid of lev1 and of lev3; the points
        // fall on both sides of the thresholds 3 and 3 + 9 = 12, and isValid reads true while a
        // level is locked.
        for (int[] row : pointsAndLocks) {
            host.gameStore.updatePoints(row[0]);
            list.updateLevelStates();
            assertEquals("lev1 at " + row[0], row[1] == 1, list.findLevelByName("lev1.ps").isValid);
            assertEquals("lev3 at " + row[0], row[2] == 1, list.findLevelByName("lev3.ps").isValid);
        }
        // A level once tried stays open whatever the points.
        host.gameStore.updatePoints(0);
        // One recorded attempt on lev3, with the points back at 0, must turn its isValid false,
        // that is, leave it open.
        host.getAppData().forLevel("lev3.ps").setAttemptsNum(1);
        list.updateLevelStates();
        assertFalse(list.findLevelByName("lev3.ps").isValid);
    }

    @Test
    public void onAWideScreenThumbnailsRenderWhenIdleAndAreCachedAsWebp() throws Exception {
        // Robolectric keeps the loader's static flag from the tests before while dropping their
        // main-thread work, so a prefetch left running by them would never clear it.
        ThumbnailLoader.INSTANCE.setPreloading(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        AppStart.showSurfaces();
        // The first visible level is a DiskImageCache whose memoryBitmap is filled once the
        // idle-time render ends; the loop polls for it for up to 10 s.
        DiskImageCache first = (DiskImageCache) host.worldList.getVisibleLevels().get(0);
        for (int i = 0; i < 100 && first.memoryBitmap == null; i++) {
            AppStart.idle(100);
        }
        assertEquals(384, first.memoryBitmap.getWidth());
        byte[] file = Files.readAllBytes(host.getThumbFile(first.key).toPath());
        // A WebP file is a RIFF container whose bytes 8 to 11 read WEBP, so this checks the
        // thumbnail written to disk, not the bitmap in memory.
        assertEquals("WEBP", new String(file, 8, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void aDragUpScrollsTheListUntilTheLastLevelReachesTheTop() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        AppStart.showSurfaces();
        LevelList list = host.worldList;
        long t = SystemClock.uptimeMillis();
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 960, 1000, 0));
        // Twenty moves 16 ms apart, each 45 pixels higher, carry the finger from y 1000 to y 100,
        // where it lifts.
        for (int i = 1; i <= 20; i++) {
            AppStart.idle(16);
            host.gameView.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 960, 1000 - 45 * i, 0));
        }
        host.gameView.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 960, 100, 0));
        AppStart.idle(1500);
        // After 1.5 s of settling, the level position is within 1 pixel of the last visible
        // level's slot, and the scroll position has caught up with it exactly.
        assertEquals(list.computeSlotY(list.getVisibleLevels().size() - 1), list.levelsYPos, 1f);
        assertEquals(list.levelsYPos, list.scrollYPos, 0f);
    }

    @Test
    public void comingBackAfterALevelOpenedMoreLevelsShowsTheNewLevelNotice() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        AppStart.showSurfaces();
        // At 3 points group 1 opens, so the tap on the middle cell below enters that level.
        host.gameStore.updatePoints(3);
        host.worldList.updateLevelStates();
        // A group 1 level (open at 3 points) stands in the first row's middle cell.
        long t = SystemClock.uptimeMillis();
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 960, 220, 0));
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 960, 220, 0));
        // Entering the level is scheduled, so this polls up to 10 s for isTestBuild to clear.
        for (int i = 0; i < 100 && host.isTestBuild; i++) {
            AppStart.idle(100);
        }
        assertFalse(host.isTestBuild);
        // The level's reward brings the points to what group 2 needs.
        host.gameStore.updatePoints(12);
        controller.get().onBackPressed();
        for (int i = 0; i < 50 && !host.isTestBuild; i++) {
            AppStart.idle(100);
        }
        // Group 2 holds the one level left of the four (1 + 2 + 1), so reaching 12 points while
        // away leaves exactly one level pending on return.
        assertEquals(1, host.worldList.pendingLevels.size());
    }
}
