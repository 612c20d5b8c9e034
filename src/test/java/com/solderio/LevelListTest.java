package com.solderio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.game.MainGameActivityHelper;
import app.imagecache.LevelList;
import app.imagecache.LevelMapRenderer;
import com.solderio.global.LevelProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelListTest {
    @Test
    public void startShowsTheLevelListFromTheShippedLevels() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        assertTrue(host.isTestBuild);
        LevelList list = host.worldList;
        assertFalse(list.getLevels().isEmpty());
        host.gameStore.zoom = 1080f;
        host.gameStore.baseHeight = 1920f;
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        LevelMapRenderer.drawLevelMap(list, new Canvas(frame), 1.0F);
        assertNotEquals(0, frame.getPixel(540, 960));
    }
}
