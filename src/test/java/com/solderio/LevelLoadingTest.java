/*
 * Checks how level text is read into a scene, written back and loaded into a running session.
 * LevelLoader.loadLevelWithDefaults turns a level's JSON into a LoadedLevel with scene bodies,
 * library entities and level info, and jsonConverter writes a scene to JSON and parses it back.
 * Other tests load level text into the session that AppStart.openTutorial opens, at times after a
 * string edit adds a field, and check the world, its bounds and its forces. Level text comes from
 * the world-files2 assets folder.
 */
package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.game.MainGameActivityHelper;
import app.game.NonEmptyItems;
import app.game.PinType;
import app.scene.NodeFactory;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import geom.Circle;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import kotlinx.serialization.json.JsonElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import physics.CollisionRestitution;
import physics.ItemPair;
import physics.ObjectContainer;
import physics.Particle;
import physics.ShapeHolder;
import world.LevelData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelLoadingTest {
    private static String asset(String name) throws Exception {
        // The whole asset is read as UTF-8, and the try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("world-files2/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loadsAShippedLevel() throws Exception {
        LoadedLevel level = LevelLoader.loadLevelWithDefaults(asset("lev2.ps"));
        List<?> bodies = level.scene.bodies;
        assertEquals(6, bodies.size());
        // In lev2.ps the fourth body is the ball the player controls.
        Particle ball = (Particle) bodies.get(3);
        assertTrue(ball.shape instanceof Circle);
        assertEquals("billiardball", ball.material.name);
        assertTrue(((PhysplayUserInfo) ball.userData).getControlObj());
        // the standing stick is held by its thread to the point above it
        ItemPair nail = ((Particle) bodies.get(4)).pairs.get(0);
        // A pair with no second body is fixed to a point in the world, here at x 8875.
        assertNull(nail.second);
        assertEquals(8875.0, nail.point.x, 0.0);
        assertEquals(3, level.entities.items.size());
        // The library holds three entries: the second is a group of one item and the third a nail
        // joint.
        assertEquals(1, ((NonEmptyItems) level.entities.items.get(1)).items.size());
        assertSame(PinType.nail, ((JointLibObj) level.entities.items.get(2)).type);
        assertEquals(6000.0, level.levelInfo.getTargetArea().getX(), 0.0);
        assertEquals(1200.0, level.levelInfo.getTargetArea().getHeight(), 0.0);
    }

    @Test
    public void savedWorldReadsBackWithItsBodiesAndJoints() throws Exception {
        LoadedLevel page = LevelLoader.loadLevelWithDefaults(asset("joints-help-page.ps"));
        List<?> bodies = page.scene.bodies;
        NodeFactory factory = new NodeFactory();
        // the player's glue joins the two planks end to end
        ((JointLibObj) page.entities.items.get(1)).draw((Particle) bodies.get(3), (Particle) bodies.get(4), factory, new ObjectContainer(10000, 0));

        // The scene, with the glue just added, goes to JSON and is parsed back with the same
        // NodeFactory that drew the joint.
        JsonElement saved = LevelLoader.jsonConverter.toJson(page.scene);
        LevelData back = LevelLoader.jsonConverter.parseScene(saved, factory);
        assertEquals(6, back.bodies.size());
        Particle left = (Particle) back.bodies.get(3);
        Particle right = (Particle) back.bodies.get(4);
        assertEquals(((Particle) bodies.get(4)).shape.getCenter(), right.shape.getCenter());
        assertEquals(1, left.pairs.size());
        ItemPair glue = left.pairs.get(0);
        // The parsed joint's second end refers to the very plank parsed back, so bodies and joints
        // are linked again on reading.
        assertSame(right, glue.second.shape);
        // glue holds its two ends, sampled inside each plank around the meeting point, at 0.8 of
        // the gap between them
        assertEquals(0.8 * glue.first.getPosition().distanceTo(glue.second.getPosition()), glue.params.distance, 1e-9);
    }

    @Test
    public void anOpenedLevelHasItsSceneJointsInTheWorld() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        // enterLevel with false opens lev2.ps in the running tutorial session.
        LevelProgress.enterLevel(host, "lev2.ps", false);
        ObjectContainer world = host.gameStore.getSimulation().scheduler.container;
        // the stick's thread joins it to the fixed point above it, and that point is an anchor spot
        Particle stick = (Particle) world.objects.stream().filter(body -> !((Particle) body).pairs.isEmpty()).findFirst().get();
        assertEquals(6, world.objects.size());
        assertEquals(8875.0, stick.pairs.get(0).point.x, 0.0);
        // The session's objectsById map gives, for the stick's id, an anchor spot at the same x as
        // the thread's fixed point.
        assertEquals(8875.0, host.gameStore.objectsById.get(stick.id).get(0).getPt().x, 0.0);
    }

    @Test
    public void aSceneThatFollowsItsBodiesReachesTheSceneWidthBelowTheLowestOne() throws Exception {
        LevelSession session = AppStart.openTutorial().gameStore;
        String level = asset("lev2.ps");
        session.loadLevel(level, false);
        ObjectContainer world = session.getSimulation().scheduler.container;
        // Left unchanged, lev2.ps keeps the world's upper bound at the camera's original y0.
        assertEquals(session.cameraSettings.origWorldView.y0, world.highBound, 0.0);
        // String.replace inserts sceneMoveParams as the first field of levelInfo, so the scene
        // moves in y only.
        session.loadLevel(level.replace("\"levelInfo\":{", "\"levelInfo\":{\"sceneMoveParams\":{\"isXMovable\":false,\"isYMovable\":true},"), false);
        world = session.getSimulation().scheduler.container;
        double lowest = world.objects.stream().mapToDouble(body -> ((Particle) body).shape.getMinY()).min().getAsDouble();
        // With y movement the upper bound becomes the lowest body bottom minus lowBound; for
        // example, a lowest minY of -300 and a lowBound of 200 give -500.
        assertEquals(lowest - world.lowBound, world.highBound, 1e-9);
    }

    @Test
    public void aLevelsForcesAreKeptThroughARunAndItsStop() throws Exception {
        LevelSession session = AppStart.openTutorial().gameStore;
        // replaceFirst adds a forces object after the objects array: gravity gr4 with z -2, and
        // two weights keyed c4&5x and gr4&5x.
        session.loadLevel(asset("lev2.ps").replaceFirst("]},\"objectsLibrary\"",
                "],\"forces\":{\"gr4\":{\"q\":0.5,\"z\":-2.0},\"c4&5x\":{\"forceVal\":3.0},\"gr4&5x\":{\"forceVal\":1.0}}},\"objectsLibrary\""), false);
        // Calling update on the play button starts the run, and editing turns false once it runs.
        session.playButton.update();
        AppStart.idle(500);
        assertFalse(session.editing);
        // Stopping brings back the world from before the run; the loop polls up to 5 s until
        // editing is on again.
        session.stopButton.update();
        for (int i = 0; i < 50 && !session.editing; i++) {
            AppStart.idle(100);
        }
        // the world before the run came back from the text the run saved, forces included
        assertTrue(session.editing);
        assertEquals(3, session.sceneForces.size());
        ShapeHolder gravity = (ShapeHolder) session.sceneForces.get("gr4");
        // The gravity force's y is the z value written in the level text.
        assertEquals(-2.0, gravity.shape.getY(), 0.0);
        assertEquals(3.0, ((CollisionRestitution) session.sceneForces.get("c4&5x")).weight, 0.0);
        // a key with two ids keeps both, its gr prefix notwithstanding
        assertEquals(1.0, ((CollisionRestitution) session.sceneForces.get("gr4&5x")).weight, 0.0);
    }

    @Test
    public void aShapeOfUnknownTypeIsRejected() {
        // A single object whose shape type is triangle, a type the loader does not handle.
        String level = "{\"json\":{\"objects\":[{\"1Dxp\":1,\"2Dxp\":{\"q\":0,\"z\":0},\"3Dxp\":0,\"4Dxp\":\"oak\","
                + "\"7Dxp\":true,\"8Dxp\":{\"type\":\"triangle\"}}],\"joints\":[]},\"objectsLibrary\":{\"items\":[]},\"targetArea\":null}";
        // Loading throws UnsupportedOperationException with the message unknown shape.
        Exception e = assertThrows(UnsupportedOperationException.class, () -> LevelLoader.loadLevelWithDefaults(level));
        assertEquals("unknown shape", e.getMessage());
    }
}
