/*
 * Presents a SegmentBase's normal force as a force item for the bodies at its strand's ends. The
 * flipped flag negates both components and shifts the direction with CoreUtils.shiftAngle.
 * Equality and hash go by segment identity only, so a flipped and an unflipped view of one segment
 * compare equal. getJointFor chooses among the four constraints held by the segment's dynamics.
 */
package physics;

import geom.PolarVector;
import geom.Vector;
import java.util.List;
import app.util.SupportUtils;
import app.util2.CoreUtils;

public final class ContactPoint extends IdentifiedObject implements JointFactory {
    public final SegmentBase body;
    public final boolean flipped;
    public final List links;

    public ContactPoint(SegmentBase segmentBase, boolean flipped) {
        super(segmentBase.name);
        this.body = segmentBase;
        this.flipped = flipped;
        // Shares the strand's endPoints list, and getItems returns that same list.
        this.links = segmentBase.strand.endPoints;
    }

    @Override
    public final List getItems() {
        return this.links;
    }

    @Override
    public final double getMaxValue() {
        SegmentBase segmentBase = this.body;
        double value = segmentBase.normalForce * segmentBase.sinAngle;
        // E.g. normalForce 2 and sinAngle 0.5 give 1, or -1 when flipped.
        return this.flipped ? -value : value;
    }

    @Override
    public final double getMinValue() {
        // The cosine component, where getMaxValue gives the sine component.
        SegmentBase segmentBase = this.body;
        double value = segmentBase.normalForce * segmentBase.cosAngle;
        return this.flipped ? -value : value;
    }

    @Override
    public final Vector getMaterial() {
        SegmentBase segmentBase;
        // The magnitude is |normalForce|. The angle is shifted when exactly one of "negative
        // force" and "flipped" holds, so force -3 unflipped and force 3 flipped both get the
        // shifted angle.
        return new PolarVector(value(), (segmentBase = this.body).normalForce < 0.0d ^ this.flipped ? CoreUtils.shiftAngle(segmentBase.angle) : segmentBase.angle, Double.valueOf(getMinValue()), Double.valueOf(getMaxValue()));
    }

    @Override
    public final double getWeight() {
        return SupportUtils.minValue(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ContactPoint) {
            return this.body == ((ContactPoint) obj).body;
        }
        return false;
    }

    @Override
    public final JointConstraint getJointFor(Particle particle) {
        SegmentBase segmentBase = this.body;
        SegmentDynamics tutorialStep = segmentBase.dynamics;
        // Picks by end and by the sign of normalForce: endA takes source when negative and items
        // otherwise, and any other particle takes extra or value.
        if (particle == segmentBase.strand.endA) {
            if (segmentBase.normalForce < 0.0d) {
                return (JointConstraint) tutorialStep.source;
            }
            return (JointConstraint) tutorialStep.items;
        }
        if (segmentBase.normalForce < 0.0d) {
            return (JointConstraint) tutorialStep.extra;
        }
        return (JointConstraint) tutorialStep.value;
    }

    @Override
    public final int hashCode() {
        return this.body.hashCode();
    }

    @Override
    public final String toString() {
        return this.id;
    }

    @Override
    public final double value() {
        return Math.abs(this.body.normalForce);
    }
}
