/*
 * A SegmentBase built from a ThreadSegment's position and length, keeping that segment as
 * sourceShape.
 */
package physics;

public final class FrontSegment extends SegmentBase {
    public final ThreadSegment sourceShape;

    public FrontSegment(Strand strand, String str, double length, ThreadSegment threadSegment, int index) {
        super(strand, str, threadSegment.position, length, threadSegment.length, index);
        this.sourceShape = threadSegment;
    }
}
