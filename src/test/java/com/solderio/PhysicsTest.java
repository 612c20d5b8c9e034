package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.scene.NodeFactory;
import app.serial.support.JsonDecoderBase;
import events.StepEvents;
import geom.CartesianVector;
import geom.Point2;
import geom.Rectangle;
import geom.RigidPolygon;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import physics.ItemPair;
import physics.JointBreakParams;
import physics.JointParams;
import physics.ObjectContainer;
import physics.Particle;
import world.PhysParam;
import world.WorldHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhysicsTest {
    private ObjectContainer world;
    private List<?> bodies;

    /** The bodies of a level holding [objects] (the level file's object list), in a world of their own. */
    private List<?> world(String objects) {
        LoadedLevel level = LevelLoader.loadLevelWithDefaults("{\"json\":{\"objects\":[" + objects + "],\"joints\":[]},\"objectsLibrary\":{\"items\":[]}}");
        bodies = level.scene.bodies;
        world = new ObjectContainer(10000, 0);
        world.setObjects(bodies);
        WorldHolder.state.configure(1.0, 1.0, world);
        return bodies;
    }

    private static String body(int id, String material, boolean fixed, String shape) {
        return "{\"1Dxp\":" + id + ",\"2Dxp\":{\"q\":0,\"z\":0},\"3Dxp\":0.0,\"4Dxp\":\"" + material + "\",\"5Dxp\":{\"type\":\"byWidth\",\"zWidth\":0.1},"
                + "\"7Dxp\":" + fixed + ",\"8Dxp\":" + shape + "}";
    }

    private static String box(int x, int y, int width, int height) {
        return "{\"type\":\"rect\",\"k\":" + x + ",\"m\":" + y + ",\"r\":" + width + ",\"v\":" + height + ",\"o\":0.0}";
    }

    private void step(int steps) {
        StepEvents events = new StepEvents();
        for (int i = 0; i < steps; i++) {
            JsonDecoderBase.stepWorld(world, 0.01, events);
        }
    }

    /** A game an earlier test left running would set WorldHolder.state to its own world as its run starts. */
    @Before
    public void endLastGame() throws InterruptedException {
        AppStart.endLastGame();
    }

    @After
    public void dry() {
        PhysParam.underwaterEnabled.value = 0.0;
    }

    @Test
    public void underWaterALightBodyFloatsUpAndAHeavyOneSinks() throws Exception {
        world(body(1, "pine wood", false, box(0, 5000, 1000, 500)) + "," + body(2, "steel", false, box(3000, 5000, 1000, 500)));
        Particle pine = (Particle) bodies.get(0);
        Particle steel = (Particle) bodies.get(1);
        double pineY = pine.shape.getCenter().y;
        double steelY = steel.shape.getCenter().y;
        PhysParam.underwaterEnabled.value = 1.0;
        step(50);
        assertTrue(pine.shape.getCenter().y > pineY);
        assertTrue(steel.shape.getCenter().y < steelY);
        // steel sinks slower than it falls in air: the water holds up 1000/7800 of its weight and drags
        assertTrue(steel.velocity.y > -9.8 * 0.5 * (1 - 1000.0 / 7800));
    }

    /** A steel block hanging from a fixed beam by a joint with [params], 0.1 m below it. */
    private ItemPair hang(JointParams params) {
        world(body(1, "granite", true, box(0, 8000, 10000, 300)) + "," + body(2, "steel", false, box(4750, 7000, 500, 500)));
        Particle beam = (Particle) bodies.get(0);
        Particle weight = (Particle) bodies.get(1);
        geom.Point2 top = new geom.Point2(weight.shape.getCenter().x, beam.shape.getCenter().y);
        ItemPair joint = new NodeFactory().addJoint(beam, weight, top, weight.shape.getCenter(), params);
        world.setObjects(bodies);
        return joint;
    }

    @Test
    public void aThreadHoldsAWeightTautAndGoesSlackWhenPushedUp() throws Exception {
        ItemPair thread = hang(JointParams.DEFAULT.copy(null, 1000.0, null, null, false, false, false, 1.0, null));
        Particle weight = thread.items.get(1);
        double y = weight.shape.getCenter().y;
        step(50);
        // taut: it carries the weight, which stays where it hangs
        assertEquals(weight.mass * 9.8, Math.abs(thread.signedValue), weight.mass * 9.8 * 0.1);
        assertEquals(y, weight.shape.getCenter().y, 20.0);
        // pushed up, the thread carries nothing and the weight rises
        weight.velocity = new CartesianVector(0.0, 2.0);
        step(5);
        assertEquals(0.0, thread.signedValue, weight.mass * 9.8 * 0.001);
        assertTrue(weight.shape.getCenter().y > y + 100);
    }

    @Test
    public void aJointLoadedPastItsLimitBreaks() throws Exception {
        ItemPair holding = hang(JointParams.DEFAULT.copy(new JointBreakParams(1000.0, 1000.0, 3), 0.0, null, null, false, false, true, 1.0, null));
        step(20);
        assertTrue(holding.items.get(1).pairs.contains(holding));
        ItemPair breaking = hang(JointParams.DEFAULT.copy(new JointBreakParams(1.0, 1.0, 3), 0.0, null, null, false, false, true, 1.0, null));
        Particle weight = breaking.items.get(1);
        step(20);
        assertFalse(weight.pairs.contains(breaking));
        assertTrue(weight.velocity.y < -1.0);
    }

    @Test
    public void aBallRollingOnAFlatFloorComesToRest() throws Exception {
        world(body(1, "granite", true, box(0, 0, 40000, 300)) + ",{\"1Dxp\":2,\"2Dxp\":{\"q\":0.5,\"z\":0},\"3Dxp\":0.0,\"4Dxp\":\"billiardball\","
                + "\"5Dxp\":{\"type\":\"sphere\"},\"7Dxp\":false,\"8Dxp\":{\"type\":\"circle\",\"k\":2000.0,\"m\":320.0,\"b\":300.0}}");
        Particle ball = (Particle) bodies.get(1);
        int steps = 0;
        while (steps < 3000 && !world.groups.stream().allMatch(group -> ((physics.ObjectGroup) group).frozen)) {
            step(1);
            steps++;
        }
        // the contact's friction turns the slide into rolling, the rolling resistance slows it, and
        // once it lies still its island freezes (the run's end) within 30 s of simulated time
        assertTrue(steps < 3000);
        assertTrue(ball.shape.getCenter().x > 2000 + 500);
        assertEquals(0.0, ball.velocity.x, 1e-6);
    }

    @Test
    public void aSquarePolygonTurnsAsHardAsASquareBox() {
        RigidPolygon polygon = new RigidPolygon(List.of(new Point2(0, 0), new Point2(1000, 0), new Point2(1000, 1000), new Point2(0, 1000)));
        // each triangle's moment about the centroid is summed, then taken over the whole area
        assertEquals(new Rectangle(500.0, 500.0, 1000.0, 1000.0, 0.0).inertia(), polygon.inertia(), 1e-6);
    }
}
