/*
 * Measures the connection an ItemPair forms. The constructor takes the first body's anchor point
 * and either the second body's anchor or, when there is no second body, the pair's fixed point. It
 * stores the distance and offset between them, then looks among the first body's shape pairs for
 * another pair linked with the owner to fill anchor.
 */
package physics;

import geom.CartesianVector;
import geom.MutablePoint;
import geom.Point2;
import kotlin.Pair;
import world.WorldHolder;

import java.util.ArrayList;

public final class ConnectionInfo {
    public final double length;
    public final CartesianVector direction;
    public final Pair anchor;

    public final ItemPair owner;

    public ConnectionInfo(ItemPair owner) {
        this.owner = owner;
        Body first = owner.first;
        MutablePoint firstPoint = first.getAnchorPoint();
        double firstX = firstPoint.x;
        double firstY = firstPoint.y;
        Body second = owner.second;
        MutablePoint secondPoint;
        if (second != null) {
            secondPoint = second.getAnchorPoint();
        } else {
            // without a second object the pair ends at its fixed point
            secondPoint = WorldHolder.state.accumulator;
            Point2 fixedPoint = owner.point;
            secondPoint.x = fixedPoint.x;
            secondPoint.y = fixedPoint.y;
        }

        double secondX = secondPoint.x;
        double secondY = secondPoint.y;
        double dx = secondX - firstX;
        double dy = secondY - firstY;
        // For example, an offset of (3, 4) gives a length of 5.
        this.length = StrictMath.sqrt(dy * dy + dx * dx);
        this.direction = new CartesianVector(dx, dy);

        ArrayList glues = first.shape.pairs;
        int size = glues.size();
        ItemPair linkedPair = null;
        // The first match wins, and the owner itself is skipped even when it would count as linked
        // with itself.
        for (int index = 0; index < size; index++) {
            ItemPair next = (ItemPair) glues.get(index);
            if (next != this.owner && next.isLinkedWith(this.owner)) {
                linkedPair = next;
                break;
            }
        }

        // Stays null when no other pair on the first body's shape is linked with the owner.
        this.anchor = linkedPair != null ? new Pair(this, linkedPair) : null;
    }
}
