/*
 * A Container that also gives the JointConstraint for a given Particle.
 */
package physics;

public interface JointFactory extends Container {
    JointConstraint getJointFor(Particle particle);
}
