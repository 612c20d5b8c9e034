package world;

/**
 * The one global scratch state of the physics model: the shared accumulator point, the unit
 * scales and the current settings.
 */
public final class WorldHolder {
    public static final WorldState state = new WorldState();
}
