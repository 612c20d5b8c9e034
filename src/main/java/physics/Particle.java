/*
 * Holds one body of the simulation: its shape, motion, material, per-type mass and inertia,
 * contacts (ordered) and joints (pairs). The constructor checks the soft-deform and shape rules
 * first. It then derives mass from the type's measureLength and the material density, and inertia
 * from computeStepSize, before creating the gravity, environment, buoyancy and touch-tracking
 * helpers that refer back to it. Each step reads getForces for the force items acting on the body,
 * and updateGravity resets the gravity force from the world's side-gravity setting. Equality and
 * hashing use only the id.
 */
package physics;

import geom.CartesianVector;
import geom.Circle;
import geom.Shape;
import geom.Vector;
import geom.Vectors;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.util2.CoreUtils;
import kotlin.collections.CollectionsKt;
import world.PhysParam;
import world.WorldHolder;

public final class Particle implements Solid {
    public Object userData;
    /**
     * Set to null on each updateGravity call.
     */
    public List cachedList;
    public final Shape shape;
    public CartesianVector velocity;
    /**
     * Set from the constructor's third argument; createCopy passes 0.
     */
    public double angularVelocity;
    public final FontSpec material;
    /**
     * Chooses the mass and inertia formulas, such as NoValue for circles or Rotation for a given
     * width.
     */
    public final CoreUtils type;
    public final boolean isFixed;
    public final long id;
    public Vector acceleration;
    public final SoftDeform softDeform;
    public final FixtureData fixture;
    public boolean isDynamic;
    public final boolean isAnchored;
    /**
     * Strands whose contact points getForces adds; addPair drops those joining the pair's bodies.
     */
    public final ArrayList<Strand> ordered;
    public final ArrayList<ItemPair> pairs;
    /**
     * Starts true for every new particle.
     */
    public boolean dirty;
    /**
     * Collects impulse changes: applyImpulse in Body and JointConstraint adds to offsetX and
     * offsetY through inverseMass and adds turning to its mass field.
     */
    public final Vector3Offset offset;
    public final TouchTracker touchTracker;
    /**
     * Starts as the initial velocity.
     */
    public CartesianVector prevVelocity;
    public final double mass;
    public final double inverseMass;
    public final double inertia;
    public final double inverseInertia;
    public final GravityForce gravity;
    // Set by the step's energy solver once this body's impulses have settled in the current pass.
    public boolean solved;
    // The water around the body (BuoyancyForce reads how much of it is submerged).
    public final Environment environment;
    public final BuoyancyForce buoyancy;
    // The same lists and values under the names other model classes use: strands = ordered (the
    // body's contacts), glues = pairs (its joints), fixtureData = fixture, size and spacing = mass.
    public final ArrayList<Strand> strands;
    public final ArrayList<ItemPair> glues;
    public final FixtureData fixtureData;
    public final double size;
    public final double spacing;
    // isFixed, as the grouping code names it.
    public final boolean fixed;

    public Particle(Shape shape, CartesianVector cartesianVector, double density, FontSpec fontSpec, CoreUtils coreUtils, boolean isFixed, long id, Vector vector, SoftDeform softDeform, FixtureData fixtureData, boolean isDynamic, boolean isAnchored) {
        this.shape = shape;
        this.velocity = cartesianVector;
        this.angularVelocity = density;
        this.material = fontSpec;
        this.type = coreUtils;
        this.isFixed = isFixed;
        this.id = id;
        this.acceleration = vector;
        this.softDeform = softDeform;
        this.fixture = fixtureData;
        this.isDynamic = isDynamic;
        this.isAnchored = isAnchored;
        // Soft deform needs an elasticityModulus below 1; a value of 1 or more, or NaN, throws.
        if (softDeform != null) {
            double elasticity = fontSpec.elasticityModulus;
            if (!(elasticity < 1.0d)) {
                String obj = ("material must have high elasticityModulus if soft deform is enabled, obj " + this + ", " + fontSpec + ", " + elasticity).toString();
                throw new IllegalArgumentException(obj);
            }
        }
        // NoValue casts the shape to Circle, so any other shape is refused here before those casts
        // can fail.
        if (coreUtils instanceof NoValue && !(shape instanceof Circle)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.ordered = new ArrayList<>();
        this.pairs = new ArrayList<>();
        this.dirty = true;
        this.offset = new Vector3Offset();
        this.touchTracker = new TouchTracker(this);
        this.prevVelocity = cartesianVector;
        // With NoValue, radius 10000 and density 2, this is 2π.
        this.mass = coreUtils.measureLength(shape) * fontSpec.density;
        double one = 1;
        // A zero mass makes this Infinity rather than throwing.
        this.inverseMass = one / this.mass;
        this.inertia = coreUtils.computeStepSize(shape, fontSpec);
        this.inverseInertia = one / this.inertia;
        shape.getCenter();
        // Created after mass and inertia are set.
        this.gravity = new GravityForce(this);
        this.environment = new Environment(this);
        this.buoyancy = new BuoyancyForce(this);
        this.strands = this.ordered;
        this.glues = this.pairs;
        this.fixtureData = fixtureData;
        this.size = this.mass;
        this.spacing = this.mass;
        this.fixed = isFixed;
    }

    @Override
    public final Particle getSelf() {
        return this;
    }

    @Override
    public final Object getUserData() {
        return this.userData;
    }

    @Override
    public final boolean isDynamic() {
        return this.isDynamic;
    }

    @Override
    public final double getWidth() {
        CoreUtils type = getType();
        // Only a Rotation type has a width; any other type throws.
        if (type instanceof Rotation) {
            return ((Rotation) type).width;
        }
        throw new IllegalStateException("N/A width");
    }

    @Override
    public final List<ItemPair> getPairs() {
        return this.pairs;
    }

    @Override
    public final List<ItemPair> getJoints() {
        return this.pairs;
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another Particle with the same id is equal; any other object gives false.
        return obj instanceof Particle && ((Particle) obj).id == this.id;
    }

    @Override
    public final SoftDeform getSoftDeform() {
        return this.softDeform;
    }

    @Override
    public final FontSpec getMaterial() {
        return this.material;
    }

    @Override
    public final long getId() {
        return this.id;
    }

    @Override
    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    @Override
    public final int hashCode() {
        // Keeps the low 32 bits, so ids 1 and 4294967297 share a hash while equals still tells
        // them apart.
        return (int) this.id;
    }

    @Override
    public final FixtureData getFixture() {
        return this.fixture;
    }

    @Override
    public final double getMass() {
        return this.mass;
    }

    @Override
    public final Particle copy(FixtureData fixtureData, long id, CoreUtils coreUtils, Shape shape, FontSpec fontSpec) {
        return createCopy(fixtureData, id, coreUtils, shape, fontSpec);
    }

    @Override
    public final Shape getShape() {
        return this.shape;
    }

    @Override
    public final ArrayList getOrdered() {
        return this.ordered;
    }

    @Override
    public final boolean isFixed() {
        return this.isFixed;
    }

    @Override
    public final CoreUtils getType() {
        return this.type;
    }

    /**
     * The force items acting on this body: its gravity, its buoyancy in an underwater level, the contact points of its strands and, per
     * joint, its force vector (vectorForce: the step keeps it along the joint's current direction,
     * or free in auto-vector mode) or, before the step has set one, this end's force along the
     * joint's creation line (Link).
     */
    public final List<Bounded> getForces() {
        ArrayList<Bounded> forces = new ArrayList<>();
        forces.add(this.gravity);
        // Buoyancy is added only while the underwater parameter is enabled.
        if (PhysParam.underwaterEnabled.isEnabled()) {
            forces.add(this.buoyancy);
        }
        for (Strand strand : this.ordered) {
            Collections.addAll(forces, strand.getContactsFor(this));
        }
        for (ItemPair pair : this.pairs) {
            // This particle is the first end when the pair's first body sits on it.
            boolean isFirst = pair.first.shape == this;
            if (pair.vectorForce != null) {
                // The second end gets the same force wrapped in VectorJointForceOpposite.
                forces.add(isFirst ? pair.vectorForce : new VectorJointForceOpposite(pair.vectorForce));
            } else {
                Body end = isFirst ? pair.first : pair.second;
                // Nothing is added for an end that is missing or has no joint yet.
                if (end != null && end.joint != null) {
                    forces.add(end.joint.other);
                }
            }
        }
        return forces;
    }

    public final void addPair(ItemPair itemPair) {
        // Drops the contacts (ordered) between the bodies the pair joins before recording the pair,
        // then refreshes the tracker value.
        CollectionsKt.removeAll(this.ordered, strand -> itemPair.items.contains(((Strand) strand).endA) && itemPair.items.contains(((Strand) strand).endB));
        this.pairs.add(itemPair);
        TouchTracker tracker = this.touchTracker;
        tracker.contacted = tracker.computeContacts();
    }

    /**
     * The copy is always fixed and at rest, with zero velocity, angular velocity and acceleration.
     * It takes shape, material, type, fixture and id from the arguments and keeps isDynamic,
     * isAnchored and the userData reference. It gets a fresh SoftDeform only when this particle
     * has one. Because the constructor checks again, a soft-deform copy with a material whose
     * elasticityModulus is 1 or more throws.
     */
    public final Particle createCopy(FixtureData fixtureData, long id, CoreUtils coreUtils, Shape shape, FontSpec fontSpec) {
        CartesianVector cartesianVector = Vectors.ZERO;
        SoftDeform copiedDeform = this.softDeform != null ? new SoftDeform() : null;
        Particle particle = new Particle(shape, cartesianVector, 0.0d, fontSpec, coreUtils, true, id, cartesianVector, copiedDeform, fixtureData, this.isDynamic, this.isAnchored);
        particle.userData = this.userData;
        return particle;
    }

    public final boolean hasSoftDeform() {
        return getSoftDeform() != null;
    }

    public final void updateGravity() {
        this.shape.getCenter();
        GravityForce gravityForce = this.gravity;
        gravityForce.getClass();
        ObjectContainer settings = WorldHolder.state.settings;
        double sideGravity;
        // Without settings the side gravity is 0.
        if (settings != null) {
            sideGravity = settings.sideGravity;
        } else {
            sideGravity = 0.0d;
        }
        // With no side gravity, the force points straight down with the gravity force's own
        // weight.
        if (sideGravity == 0.0d) {
            gravityForce.forceX = 0.0d;
            gravityForce.forceY = -gravityForce.weight;
        } else {
            Particle particle = gravityForce.body;
            double bodyMass = particle.mass;
            FixtureData fixtureData = particle.fixture;
            ConfigOverrides overrides;
            double coef;
            // A fixture's style may scale the weight by gravityChangeCoef; otherwise the factor is
            // 1.
            if (fixtureData != null && (overrides = fixtureData.style) != null) {
                coef = overrides.gravityChangeCoef;
            } else {
                coef = 1.0d;
            }
            double weight = bodyMass * coef;
            // A side gravity of 5.88 gives a vertical root of 7.84, so the force is (5.88, -7.84)
            // × weight. A side value above 9.8 in size makes the root NaN.
            gravityForce.forceX = sideGravity * weight;
            // 96.04 is 9.8 squared: the vertical part keeps the total gravity magnitude
            double forceY = gravityForce.forceY = -StrictMath.sqrt(96.04000000000002d - sideGravity * sideGravity) * weight;
            StrictMath.atan(gravityForce.forceX / -forceY);
        }
        this.cachedList = null;
    }

    @Override
    public final String toString() {
        // Prints as the letter o followed by the id, for example o42.
        return "o" + this.id;
    }
}
