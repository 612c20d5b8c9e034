/*
 * A Strand segment that owns a FrontSegment child and, for some strands, an AnchoredConstraint
 * child, and keeps both in step with itself. update refreshes the base geometry, recomputes force
 * from the segment length, and then updates the children. propagate runs the base step before the
 * children's.
 */
package physics;

import app.serial.support.CloseUtils;
import app.util2.CoreUtils;
import geom.Circle;
import geom.Point2;
import world.WorldHolder;
import world.PhysParam;

public final class ThreadSegment extends SegmentBase {
    public final Strand strand2;
    public final FrontSegment frontChild;
    public final AnchoredConstraint rearChild;
    public final NonNegativeValue contactState;
    public double force;

    public ThreadSegment(Strand strand, String segName, Point2 pt, double ang, double len, int seq) {
        super(strand, segName, pt, ang, len, seq);
        FrontSegment front;
        this.contactState = new NonNegativeValue();
        strand2 = strand;
        // children are turned by a quarter turn (pi / 2) against this segment
        front = new FrontSegment(strand, segName.concat("F"), CoreUtils.normalizeAngle(ang - 1.5707963267948966), this, seq + 1);
        frontChild = front;
        // a rear child exists only when exactly one end of the strand is a circle
        rearChild = strand.endA.shape instanceof Circle ^ strand.endB.shape instanceof Circle
                ? new AnchoredConstraint(strand, segName.concat("RR"),
                        strand.endA.shape instanceof Circle ? ((Circle) strand.endA.shape).getCenter() : strand.endB.shape.getCenter(),
                        CoreUtils.normalizeAngle(ang - 1.5707963267948966), this, seq + 2)
                : null;
    }

    @Override
    public void update(double ang, double len, Point2 pt) {
        double raw;
        super.update(ang, len, pt);
        // raw measures how far length exceeds 10 timeScale units, relative to incByDepthMaxDepth
        // times timeScale, and is clamped to the range 0 to 1. Example: timeScale 1,
        // incByDepthMaxDepth 20 and length 20 give (20 - 10) / 20 = 0.5.
        raw = (length - 10.0 * WorldHolder.state.timeScale)
                / (PhysParam.incByDepthMaxDepth.value * WorldHolder.state.timeScale);
        if (raw > 1.0)
            raw = 1.0;
        if (raw < 0.0)
            raw = 0.0;
        // force grows linearly with raw, from 0 up to the scaled incByDepthMinAbs value times 9.8
        // times the strand's minSpacing.
        force = CloseUtils.scaleByUnits(PhysParam.incByDepthMinAbs.value, 1, false) * 9.8 * strand.minSpacing * raw;
        frontChild.update(CoreUtils.normalizeAngle(ang - 1.5707963267948966), len, pt);
        // The rear child is re-anchored to the current center of the circle end on every update.
        if (rearChild != null)
            rearChild.update(CoreUtils.normalizeAngle(ang - 1.5707963267948966), len,
                    strand2.endA.shape instanceof Circle ? ((Circle) strand2.endA.shape).getCenter()
                            : strand2.endB.shape.getCenter());
    }

    @Override
    public void propagate(double scaleVal) {
        super.propagate(scaleVal);
        frontChild.propagate(scaleVal);
        if (rearChild != null)
            rearChild.propagate(scaleVal);
    }
}
