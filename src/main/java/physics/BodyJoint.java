/*
 * Captures one joint end for a Body of an ItemPair: its position and the cos and sin of its angle
 * at creation. The constraint is aimed from this end toward the other end, which is the partner's
 * anchor point, or the pair's fixed point when this body is first and there is no second. A given
 * constraint is reused, otherwise one is made for the body's particle. Link records the pair, its
 * id and whether this body is the second end.
 */
package physics;

import geom.MutablePoint;
import geom.Point2;
import world.WorldHolder;

public final class BodyJoint {
    public final Body body;
    public final Point2 pos;
    public final double cosAngle;
    public final double sinAngle;
    public final JointConstraint link;
    public final Link other;

    public BodyJoint(Body body, ItemPair itemPair, double scale, JointConstraint jointConstraint) {
        this.body = body;
        this.pos = body.getPosition();
        this.cosAngle = StrictMath.cos(body.angle);
        this.sinAngle = StrictMath.sin(body.angle);
        Body first = itemPair.first;
        MutablePoint anchorPoint;
        if (body == first) {
            Body second = itemPair.second;
            if (second != null) {
                anchorPoint = second.getAnchorPoint();
            } else {
                // No second body: anchor at the pair's fixed point
                anchorPoint = WorldHolder.state.accumulator;
                Point2 point = itemPair.point;
                anchorPoint.x = point.x;
                anchorPoint.y = point.y;
            }
        } else {
            anchorPoint = first.getAnchorPoint();
        }
        // Copied at once because the anchor is the shared accumulator, which the next anchor
        // request overwrites.
        double anchorX = anchorPoint.x;
        double anchorY = anchorPoint.y;
        String str = itemPair.id;
        JointConstraint constraint;
        if (jointConstraint == null) {
            constraint = new JointConstraint(body.shape, str);
        } else {
            constraint = jointConstraint;
        }
        double atan2 = StrictMath.atan2(anchorY - this.pos.y, anchorX - this.pos.x);
        constraint.setup(atan2, this.pos, scale, StrictMath.cos(atan2), StrictMath.sin(atan2));
        this.link = constraint;
        this.other = new Link(itemPair, str, body != itemPair.first);
    }
}
