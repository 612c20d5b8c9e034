/*
 * Holds one particle's side of a joint: the unit direction (cos, sin), the lever radius, a turning
 * factor and velocity terms along that direction. setup fills every field from the joint angle, a
 * joint point and a scale. copyFrom instead builds the mirrored side by negating another
 * constraint's directional terms. applyImpulse then moves the particle along the direction and
 * turns it by torqueFactor. Fields stay 0 until setup or copyFrom runs.
 */
package physics;

import geom.CartesianVector;
import geom.MutableVector;
import geom.Point2;
import app.core.MultiAdapter;
import app.util2.CoreUtils;
import world.LoggerHolder;
import world.WorldHolder;
import world.WorldState;

public final class JointConstraint {
    public double angle;
    public double cos;
    public double sin;
    public double radius;
    public double cosineFactor;
    public double torqueFactor;
    public double linearTerm;
    public double velocityTerm;
    public double crossTerm;
    public double inverseMass;
    public final Particle owner;

    public JointConstraint(Particle particle, String name) {
        this.owner = particle;
    }

    public final void applyImpulse(double impulse) {
        Particle particle = this.owner;
        if (particle.isFixed) {
            return;
        }
        Vector3Offset vector3Offset = particle.offset;
        vector3Offset.offsetX += impulse * particle.inverseMass * this.cos;
        vector3Offset.offsetY += particle.inverseMass * impulse * this.sin;
        vector3Offset.mass += impulse * this.torqueFactor;
    }

    public final double getEffectiveMass() {
        // The sum of the two velocity terms from setup; after copyFrom the sum is negated.
        return this.velocityTerm + this.linearTerm;
    }

    public final void setup(double angle, Point2 point2, double scale, double cosValue, double sinValue) {
        Particle particle = this.owner;
        double x = particle.shape.getX();
        double y = particle.shape.getY();
        double dy = point2.y - y;
        double dx = point2.x - x;
        // Angle of the lever arm from the particle center to the joint point.
        double atan2 = StrictMath.atan2(dy, dx);
        double relativeAngle = CoreUtils.normalizeAngle(atan2 - angle);
        // A scale of 0 makes this infinite.
        double invScale = 1 / scale;
        double tangentAngle = CoreUtils.normalizeAngle(CoreUtils.normalizeAngle(atan2 - 1.5707963267948966d) - CoreUtils.shiftAngle(angle));
        // Scaled by 1e-4, so a point 50000 units from the center gives radius 5.
        this.radius = StrictMath.sqrt(dy * dy + dx * dx) * 1.0E-4d;
        this.cosineFactor = StrictMath.cos(tangentAngle);
        this.cos = cosValue;
        this.sin = sinValue;
        double arm = this.radius;
        // Zero when the direction runs along the lever arm, since sin(0) is 0.
        double torque = StrictMath.sin(relativeAngle) * arm * particle.inverseInertia;
        this.torqueFactor = torque;
        MultiAdapter logger = LoggerHolder.logger;
        this.angle = angle;
        boolean fixed = particle.isFixed;
        // Fixed particles get 0 for the velocity, cross and mass terms, while radius, cosineFactor
        // and torqueFactor are still set.
        this.linearTerm = fixed ? 0.0d : this.radius * particle.angularVelocity * this.cosineFactor * invScale;
        double velocity;
        if (fixed) {
            velocity = 0.0d;
        } else {
            CartesianVector cartesianVector = particle.velocity;
            double cosDir = this.cos;
            double sinDir = this.sin;
            double alongX = cartesianVector.x * -cosDir;
            // The particle velocity projected on the reversed direction, divided by scale.
            double relative = (cartesianVector.y * -sinDir + alongX) * invScale;
            WorldState state = WorldHolder.state;
            ObjectContainer settings = state.settings;
            double frameTerm;
            if (settings != null) {
                // Velocity of the moving frame projected on the joint direction
                MutableVector frameVelocity = settings.frameVelocity;
                double alongY = frameVelocity.y * sinDir;
                frameTerm = (frameVelocity.x * cosDir + alongY) / state.timeScale;
            } else {
                frameTerm = 0.0d;
            }
            velocity = relative + frameTerm;
        }
        this.velocityTerm = velocity;
        this.crossTerm = fixed ? 0.0d : -this.cosineFactor * this.radius * torque;
        this.inverseMass = fixed ? 0.0d : particle.inverseMass;
    }

    public final void copyFrom(JointConstraint jointConstraint) {
        this.radius = jointConstraint.radius;
        // Negates each directional term. crossTerm is a product of two negated terms, so it keeps
        // its sign. radius and inverseMass come from the source unchanged, not from this
        // constraint's own owner.
        this.cosineFactor = -jointConstraint.cosineFactor;
        this.cos = -jointConstraint.cos;
        this.sin = -jointConstraint.sin;
        this.torqueFactor = -jointConstraint.torqueFactor;
        this.angle = CoreUtils.shiftAngle(jointConstraint.angle);
        this.linearTerm = -jointConstraint.linearTerm;
        this.velocityTerm = -jointConstraint.velocityTerm;
        this.crossTerm = jointConstraint.crossTerm;
        this.inverseMass = jointConstraint.inverseMass;
    }
}
