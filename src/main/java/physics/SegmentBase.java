/*
 * Base class for one segment of a Strand, holding its position, angle, length and the cached sine
 * and cosine of the angle. Construction and update both refresh the trigonometric cache. propagate
 * pushes this geometry into the JointConstraint objects held by its SegmentDynamics.
 * addNormalForce sets the normal force and can pass the change on to two of those constraints as
 * an impulse.
 */
package physics;

import app.util2.CoreUtils;
import geom.Point2;
import world.LoggerHolder;

public abstract class SegmentBase {
    public final Strand strand;
    public final int index;
    public final String name;
    public Point2 position;
    public double angle;
    public double length;
    public double sinAngle;
    public double cosAngle;
    public double normalForce;
    public final SegmentDynamics dynamics;
    public final ContactPoint upperContact;
    public final ContactPoint lowerContact;

    public SegmentBase(Strand strand, String name, Point2 pt, double ang, double len, int idx) {
        this.strand = strand;
        this.name = name;
        this.index = idx;
        this.position = pt;
        this.angle = ang;
        this.length = len;
        // StrictMath gives identical cos and sin results on every platform, and update recomputes
        // both whenever it changes the angle.
        this.cosAngle = StrictMath.cos(ang);
        this.sinAngle = StrictMath.sin(ang);
        this.dynamics = new SegmentDynamics(this);
        this.upperContact = new ContactPoint(this, true);
        this.lowerContact = new ContactPoint(this, false);
    }

    public void update(double ang, double len, Point2 pt) {
        this.position = pt;
        this.angle = ang;
        this.length = len;
        this.cosAngle = StrictMath.cos(ang);
        this.sinAngle = StrictMath.sin(ang);
        this.dynamics.getClass();
    }

    public void propagate(double scaleVal) {
        // The value constraint gets the segment's angle, position, cosine and sine. The items
        // constraint gets the angle passed through CoreUtils.shiftAngle, with cosine and sine
        // negated, which points it the reverse way.
        SegmentDynamics s = this.dynamics;
        SegmentBase segment = (SegmentBase) s.label;
        double segAngle = segment.angle;
        Point2 segPosition = segment.position;
        double segCos = segment.cosAngle;
        double segSin = segment.sinAngle;
        ((JointConstraint) s.value).setup(segAngle, segPosition, scaleVal, segCos, segSin);
        ((JointConstraint) s.items).setup(CoreUtils.shiftAngle(segment.angle), segment.position, scaleVal, -segment.cosAngle, -segment.sinAngle);
        // source and extra may be null. When present, they copy the items and value constraints
        // just set up, so both setup calls must run first.
        JointConstraint anterior = (JointConstraint) s.source;
        if (anterior != null)
            anterior.copyFrom((JointConstraint) s.items);

        JointConstraint posterior = (JointConstraint) s.extra;
        if (posterior != null)
            posterior.copyFrom((JointConstraint) s.value);
    }

    public final void addNormalForce(double delta, boolean doutNotify) {
        double prev = this.normalForce;
        // d is the new value minus the old one, so normalForce ends at delta (up to rounding);
        // with normalForce 3 and delta 5, d is 2 and the result is 5.
        double d = delta - this.normalForce;
        this.normalForce = prev + d;
        // Only ThreadSegment instances are clamped: a negative result is logged and reset to 0,
        // while other subclasses keep negative values.
        if (this.normalForce < 0.0 && this instanceof ThreadSegment) {
            LoggerHolder.logger.logError("neg value for normal force, " + this, (Throwable) null);
            this.normalForce = 0.0;
        }

        if (doutNotify) {
            SegmentDynamics step = this.dynamics;
            // The impulse is the unclamped difference d, even when the clamp above reset
            // normalForce to 0.
            double impulse = d;
            ((JointConstraint) step.items).applyImpulse(impulse);
            ((JointConstraint) step.value).applyImpulse(impulse);
        }
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
