package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import app.game.MainGameActivityHelper;
import app.scene.NodeFactory;
import app.serial.support.JsonDecoderBase;
import com.solderio.global.LevelSession;
import events.StepEvents;
import geom.CartesianVector;
import geom.Point2;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import physics.ItemPair;
import physics.ObjectContainer;
import physics.Particle;
import world.WorldHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimulationTest {
    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("world-files2/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens the tutorial level from the list, puts back the given world (as restoreWorld does after
     * a run), presses play and waits for the run's outcome.
     */
    private static LevelSession playTutorial(String world) throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        LevelSession session = host.gameStore;
        if (world != null) {
            session.loadLevel(world, false);
        }
        session.playButton.update();
        for (int i = 0; i < 300 && !session.levelEnded; i++) {
            AppStart.idle(100);
        }
        assertTrue(session.levelEnded);
        return session;
    }

    @Test
    public void aPlankBridgingThePitBringsTheBallToTheTarget() throws Exception {
        // the player's plank from the library, lying across the pit
        String plank = "{\"1Dxp\":7,\"2Dxp\":{\"q\":0,\"z\":0},\"3Dxp\":0.0,\"4Dxp\":\"pine wood\",\"5Dxp\":{\"type\":\"byWidth\",\"zWidth\":0.02},"
                + "\"7Dxp\":false,\"8Dxp\":{\"type\":\"rect\",\"k\":3550,\"m\":3200,\"r\":2600,\"v\":200,\"o\":0.0},\"9Dxp\":{\"e11\":true,\"e13\":0}}";
        String world = asset("lev37.ps").replace("],\"joints\":[]},\"objectsLibrary", "," + plank + "],\"joints\":[]},\"objectsLibrary");
        LevelSession session = playTutorial(world);
        assertTrue(session.getLevelContext().isPassed());
        // the list's cell shows the pass
        assertTrue(session.host.worldList.getLevels().stream().anyMatch(level -> level.key.equals("lev37.ps") && level.isFresh));
        // the run's statistics go to analytics, with the placed plank and the simulated time
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(entry -> entry.msg.startsWith("event level_passed ")
                && entry.msg.contains(" leveli=lev37 ") && entry.msg.contains(" numLibObjs=1 ") && entry.msg.contains(" simTime=")));
    }

    @Test
    public void withNothingPlacedTheBallFallsIntoThePitAndTheRunFails() throws Exception {
        LevelSession session = playTutorial(null);
        assertFalse(session.getLevelContext().isPassed());
        // the failure outcome: its message and title, and the retry button
        assertEquals(3, session.uiControls.size());
        assertEquals(1, session.hudItems.size());
    }

    @Test
    public void onLevel2WithNothingPlacedTheBallComesToRestOnThePitsFloorAndTheRunFails() throws Exception {
        LevelSession session = playTutorial(asset("lev2.ps"));
        assertFalse(session.getLevelContext().isPassed());
        assertEquals(3, session.uiControls.size());
    }

    @Test
    public void glueHoldsTwoPlanksTogetherWhileOneIsThrownDown() throws Exception {
        LoadedLevel page = LevelLoader.loadLevelWithDefaults(asset("joints-help-page.ps"));
        List<?> bodies = page.scene.bodies;
        Particle left = (Particle) bodies.get(3);
        Particle right = (Particle) bodies.get(4);
        // the player's glue joins the two planks end to end
        ObjectContainer world = new ObjectContainer(10000, 0);
        ((JointLibObj) page.entities.items.get(1)).draw(left, right, new NodeFactory(), world);
        world.setObjects(bodies);
        WorldHolder.state.configure(1.0, 1.0, world);
        ItemPair glue = left.pairs.get(0);
        double gap = Math.hypot(glue.second.getPosition().x - glue.first.getPosition().x, glue.second.getPosition().y - glue.first.getPosition().y);
        right.velocity = new CartesianVector(0.0, -1.0);
        StepEvents events = new StepEvents();
        for (int i = 0; i < 100; i++) {
            JsonDecoderBase.stepWorld(world, 0.001, events);
        }
        // the thrown plank pulls the other down with it, and the glued points keep their distance
        // (unglued, the right plank would be 0.1 m, 1000 units, lower than the left by now)
        Point2 a = glue.first.getPosition();
        Point2 b = glue.second.getPosition();
        assertTrue(left.shape.getCenter().y < 2700);
        assertEquals(gap, Math.hypot(b.x - a.x, b.y - a.y), 10.0);
    }
}
