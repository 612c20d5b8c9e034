package com.solderio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.game.MainGameActivityHelper;
import app.render.BoardRenderer;
import app.render.Identifiable;
import app.render.Ordering;
import app.render.SingleSource;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;
import geom.Shape;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelDrawingTest {
    /** Opens the tutorial level (lev37.ps) from the list with a tap, as the player does, and draws one frame. */
    private static LevelSession openAndDraw(Bitmap frame) throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        assertFalse(host.isTestBuild);
        AppStart.idle(1000);
        BoardRenderer.drawFrame(new Canvas(frame), host.gameStore);
        return host.gameStore;
    }

    @Test
    public void theTargetAreaAndTheBodiesAreDrawnWhereTheLevelPutsThem() throws Exception {
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        LevelSession session = openAndDraw(frame);
        ViewTransform view = session.cameraSettings;
        Shape target = session.getTargetBody().getShape();
        // Near its top left corner, clear of the first-start panels drawn over the level.
        int pixel = frame.getPixel((int) view.toScreenX(target.getMinX() + 300), (int) view.toScreenY(target.getMaxY() - 300));
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > Color.red(pixel) + 20 && Color.green(pixel) > Color.blue(pixel) + 20);
        // The granite floor of the pit (x 4000 to 6000, y 0 to -300), near its right end, against
        // the empty pit above it.
        int x = (int) view.toScreenX(5900);
        assertNotEquals(frame.getPixel(x, (int) view.toScreenY(1500)), frame.getPixel(x, (int) view.toScreenY(-100)));
    }

    @Test
    public void aBodyInFrontIsDrawnAfterTheOneBehind() throws Exception {
        LevelSession session = openAndDraw(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        List<Identifiable> sorted = session.hudState.sorted;
        assertFalse(session.hudState.getPending().isEmpty());
        for (Ordering o : session.hudState.getPending()) {
            assertTrue(o + " in " + sorted, sorted.indexOf(o.getBottomObj()) < sorted.indexOf(o.getTopObj()));
        }
        // The slope (body 1) ends on the left block (body 2): the slope is in front, drawn after it.
        int slope = -1, block = -1;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i) instanceof SingleSource) {
                long id = ((SingleSource) sorted.get(i)).node.getId();
                if (id == 1) slope = i;
                if (id == 2) block = i;
            }
        }
        assertTrue(sorted.toString(), block >= 0 && block < slope);
    }
}
