/*
 * Bundles three unrelated no-argument actions behind one Function0, and chooses the branch by mode
 * when invoke is called. Mode 0, when the flag is set, turns the level session's NonEmptyItems
 * library objects into solids, adds them to the simulation container and then runs a tutorial
 * handler. Mode 1 logs a rejected sign-in, with the flag as its parameter. Any other mode steps a
 * fixed three-body scene 200 times; when the flag is set, it then hands the start time to a
 * DelayedAction through the simulator host's postOnMain. Every branch returns Unit.
 */
package app.game;

import app.core.MultiAdapter;
import app.motion.Simulator;
import app.motion.SimulatorScheduler;
import app.scene.NodeFactory;
import app.serial.support.JsonDecoderBase;
import app.util2.CoreUtils;
import com.solderio.LevelLoader;
import com.solderio.global.LevelSession;
import geom.CartesianVector;
import geom.Circle;
import geom.Rectangle;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.collections.CollectionsKt;
import physics.ObjectContainer;
import physics.NoValue;
import physics.Particle;
import physics.Rotation;
import physics.Solid;
import physics.event.MotionStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Three actions chosen by mode. target is a MainGameActivityHelper for mode 0, a LevelSession for mode 1 and
 * a Simulator otherwise.
 */
public final class MultiModeAction implements Function0 {
    /**
     * The target must have the type that this mode expects, or the cast inside invoke throws
     * ClassCastException.
     */
    public final int mode;
    public final Object target;
    public final boolean flag;

    /**
     * Always builds the mode-1 action that logs a rejected sign-in.
     */
    public MultiModeAction(LevelSession owner, boolean flag) {
        this.mode = 1;
        this.target = owner;
        this.flag = flag;
    }

    /**
     * Takes the flag, the target and then the mode, so a caller can build any of the branches.
     */
    public MultiModeAction(boolean isBeta, Object owner, int mode) {
        this.mode = mode;
        this.flag = isBeta;
        this.target = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                boolean z = this.flag;
                MainGameActivityHelper gameContext = (MainGameActivityHelper) target;
                Unit unit = Unit.INSTANCE;
                // Without the flag, mode 0 does nothing and only returns Unit.
                if (z) {
                    LevelSession gameStore = gameContext.gameStore;
                    if (gameStore == null) {
                        gameStore = null;
                    }
                    LinkedHashMap localeCache = GameUtils.localeCache;
                    gameStore.worldObjects.markLibObjects();
                    MultiAdapter jsonConverter = LevelLoader.jsonConverter;
                    ArrayList objects2 = gameStore.worldObjects.libObjects;
                    ArrayList nonEmptyObjects = new ArrayList();
                    // Only NonEmptyItems entries from libObjects are passed on; any other kind of
                    // entry is dropped.
                    Iterator it2 = objects2.iterator();
                    while (it2.hasNext()) {
                        Object item = it2.next();
                        if (item instanceof NonEmptyItems) {
                            nonEmptyObjects.add(item);
                        }
                    }
                    // The result is treated below as a list of Solid, so every element must be
                    // one.
                    ArrayList solids = CoreUtils.fetchLatestIds(jsonConverter, nonEmptyObjects, gameStore.simulatedSteps);
                    SimulatorScheduler scheduler = gameStore.getSimulation().scheduler;
                    TutorialHandler tutorialHandler = new TutorialHandler(gameStore, 14);
                    ObjectContainer container = scheduler.container;
                    for (Object solid : solids) {
                        container.addObject((Solid) solid);
                    }
                    // The tutorial handler runs only after every new solid has been added to the
                    // container.
                    tutorialHandler.invoke(unit);
                }
                break;

            case 1:
                MainGameActivityHelper parentActivity = ((LevelSession) this.target).host;
                Analytics analyticsHelper = MainGameActivityHelper.eventLogger;
                Pair[] pairArr = new Pair[1];
                pairArr[0] = new Pair("p1", String.valueOf(this.flag));
                analyticsHelper.logEventWithArgs("signin_rejected", pairArr);
                break;

            default:
                // Uses a new, empty container, so this scene shares no bodies with any level.
                ObjectContainer objectContainer = new ObjectContainer(10000000000.0d, 0.0d);
                objectContainer.setObjects(CollectionsKt.emptyList());
                NodeFactory nodeFactory = new NodeFactory();
                Particle solid = nodeFactory.createBody(new Rectangle(-1000, 0, 700000, 10000, 0.0d), null, true, new Rotation(700000.0d), 0.0d, MaterialTypes.pineWood, null, null, false, true);
                // The ground is static, so only the box and circle respond to stepping.
                objectContainer.addObject(solid);
                Particle box = nodeFactory.createBody(new Rectangle(0, 100, 500, 1000, 2.356194490192345d), new CartesianVector(0.1d, -3.0d), false, new Rotation(500.0d), 0.0d, MaterialTypes.pineWood, null, null, false, true);
                objectContainer.addObject(box);
                Particle circle = nodeFactory.createBody(new Circle(1200.0d, 600.0d, 300.0d), new CartesianVector(0.1d, -3.0d), false, NoValue.INSTANCE, 0.0d, MaterialTypes.pineWood, null, null, false, true);
                objectContainer.addObject(circle);
                // The timestamp is taken after the bodies are built and before stepping, and it is
                // passed on only when the flag is set.
                long jCurrentTimeMillis = System.currentTimeMillis();
                events.StepEvents buffer = new events.StepEvents();
                // Runs exactly 200 steps of 0.001 each, 0.2 in total, and reuses one event buffer
                // for all of them.
                for (int kk = 1; kk < 201; kk++) {
                    JsonDecoderBase.stepWorld(objectContainer, 0.001d, buffer);
                }
                if (this.flag) {
                    Simulator simulator = (Simulator) this.target;
                    simulator.host.postOnMain(new DelayedAction(simulator, jCurrentTimeMillis, 4));
                }
                break;
        }

        return Unit.INSTANCE;
    }
}
