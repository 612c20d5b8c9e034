/*
 * Holds per-world scaling, mass and force settings plus working vectors and a joint list;
 * configure derives the scaled values from one scale and mass.
 */
package world;

import geom.MutablePoint;
import geom.MutableVector;
import physics.ConfigOverrides;
import physics.ObjectContainer;
import util.GrowableArray;

public final class WorldState {
    public final MutablePoint accumulator;
    public final MutableVector forceX;
    public final MutableVector forceY;
    public double invMass;
    public final GrowableArray jointList;
    public double mass;
    public ConfigOverrides model;
    public boolean enabled = false;
    public double maxForce = 0.0d;
    public double scale = 0.0d;
    public double timeScale = 1.0d;
    public double scaleCube = 1.0d;
    public ObjectContainer settings;

    public WorldState() {
        // The list grows through the factory that allocates Bounded arrays.
        GrowableArray list = new GrowableArray(ArrayFactory.boundedArrays);
        this.jointList = list;
        this.accumulator = new MutablePoint();
        this.forceX = new MutableVector();
        this.forceY = new MutableVector();
        this.invMass = 1.0d;
    }

    /**
     * Example: scale 2 and mass 0.5 give maxForce 2.0 (10000 × 2 × 1e-4), scaleCube 8.0 and
     * invMass 0.002. A mass of 0 makes invMass infinite.
     */
    public final void configure(double scale, double mass, ObjectContainer settings) {
        this.settings = settings;
        this.mass = mass;
        this.scale = scale;
        this.timeScale = scale;
        this.maxForce = 10000.0d * scale * 1.0E-4d;
        this.scaleCube = scale * scale * scale;
        this.invMass = 0.001d / mass;
    }
}
