package physics;

/**
 * The joint constraints through which a segment pushes on the two bodies of its strand. (R8 had
 * merged this class into app.game.TutorialStep as its kind 2.)
 */
public final class SegmentDynamics {
    public final JointConstraint items;
    public final JointConstraint source;
    public final JointConstraint value;
    public final JointConstraint extra;
    public final Object label;

    /**
     * items (endA) and value (endB) are always set. For a ThreadSegment, source and extra
     * stay null.
     */
    public SegmentDynamics(SegmentBase segmentBase) {
        this.label = segmentBase;
        boolean bl = segmentBase instanceof ThreadSegment;
        this.source = bl ? null : new JointConstraint(segmentBase.strand.endA, segmentBase.name);
        this.value = new JointConstraint(segmentBase.strand.endB, segmentBase.name);
        this.items = new JointConstraint(segmentBase.strand.endA, segmentBase.name);
        this.extra = !bl ? new JointConstraint(segmentBase.strand.endB, segmentBase.name) : null;
    }
}
