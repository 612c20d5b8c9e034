package physics;

import geom.Shape;
import world.PhysParam;

/**
 * The water around a body. An underwater level (PhysParam.underwaterEnabled, set from
 * LevelInfo.isUnderWater) is water through and through: there is no water line.
 */
public final class Environment {
    public final Particle body;

    public Environment(Particle body) {
        this.body = body;
    }

    /**
     * The part of the body under water, measured as its mass model measures it (mass = volume ×
     * density), so the buoyancy it gives compares with the body's weight: all of it in an
     * underwater level, none otherwise.
     */
    public double submergedArea(Shape shape) {
        return PhysParam.underwaterEnabled.isEnabled() ? this.body.type.measureLength(shape) : 0.0d;
    }
}
