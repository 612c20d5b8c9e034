package world;

import java.util.List;
import java.util.Map;

import physics.Shape;
import physics.Solid;

/**
 * A level's world as the game plays it: the bodies (with their joints and groups), the view, and
 * the scene forces keyed by body ids.
 */
public final class LevelData {
    public final List<Solid> bodies;
    public final WorldView world;
    public final Map<String, Shape> forces;

    public LevelData(List<Solid> bodies, WorldView world, Map<String, Shape> forces) {
        this.bodies = bodies;
        this.world = world;
        this.forces = forces;
    }
}
