/*
 * Marks a point on a particle at distance offset from the shape's center, in direction angle, and
 * serves as one end of a joint. getPosition returns a new point each time. getAnchorPoint writes
 * the same point into the world's shared accumulator, so the next call that uses the accumulator
 * overwrites its result. computeForce and applyImpulse read joint, which must be set first.
 * applyImpulse adds the linear change to the particle's offset and the turning part from
 * computeForce.
 */
package physics;

import geom.CartesianVector;
import geom.MutablePoint;
import geom.Point2;
import geom.Vector;
import world.WorldHolder;

public final class Body implements Attachable {
    public BodyJoint joint;
    public final Particle shape;
    public final double offset;
    public double angle;

    public Body(double offset, double angle, Particle particle) {
        this.shape = particle;
        this.offset = offset;
        this.angle = angle;
    }

    @Override
    public final Solid getSolid() {
        return this.shape;
    }

    @Override
    public final double getAngle() {
        return this.angle;
    }

    @Override
    public final Point2 getPosition() {
        double cos = StrictMath.cos(this.angle);
        double length = this.offset;
        // With center (10, 0), offset 5 and angle π/2, the result is about (10, 5).
        double x = this.shape.shape.getX() + (cos * length);
        double y = this.shape.shape.getY() + (StrictMath.sin(this.angle) * length);
        return new Point2(x, y);
    }

    public final double computeForce(Vector vector, double scale) {
        Body body = this.joint.body;
        double factor = body.offset * 1.0E-4d * body.shape.inverseInertia * scale;
        // Uses the sin and cos stored when the joint was built, not the current angle; for a joint
        // angle of 0 this reduces to -y × factor.
        return ((vector.getX() * this.joint.sinAngle) - (vector.getY() * this.joint.cosAngle)) * factor;
    }

    /** Writes the position into the shared accumulator point and returns it. */
    public final MutablePoint getAnchorPoint() {
        MutablePoint accumulator = WorldHolder.state.accumulator;
        double x = this.shape.shape.getX();
        double cos = StrictMath.cos(this.angle);
        double length = this.offset;
        double x2 = (cos * length) + x;
        double y = this.shape.shape.getY() + (StrictMath.sin(this.angle) * length);
        accumulator.x = x2;
        accumulator.y = y;
        return accumulator;
    }

    public final void applyImpulse(CartesianVector cartesianVector, double scale) {
        Particle particle = this.shape;
        if (particle.isFixed) {
            return;
        }
        Vector3Offset vector3Offset = particle.offset;
        double inverseMass = particle.inverseMass;
        vector3Offset.offsetX = (cartesianVector.x * inverseMass * scale) + vector3Offset.offsetX;
        vector3Offset.offsetY = (cartesianVector.y * inverseMass * scale) + vector3Offset.offsetY;
        vector3Offset.mass = (computeForce(cartesianVector, 1.0d) * scale) + vector3Offset.mass;
    }
}
