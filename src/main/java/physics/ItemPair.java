package physics;

import geom.Point2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A joint or glue: its first end on a body, its second end on another body or, when second is
 * null, fixed at point. Both ends keep their offset and angle from their body's centre.
 */
public final class ItemPair implements Joint {
    public final String id;
    public final Body first;
    public final Body second;
    public final Point2 point;
    public final JointParams params;
    // The bodies joined, first end first.
    public final List<Particle> items;
    // items, as the world's removal code names them.
    public final List<Particle> linkedObjects;
    public final ConnectionInfo line;
    // The force the joint carries, signed; set by each simulation step.
    public double signedValue;
    // The joint's force as a vector (on the first end; its opposite on the second), kept by the
    // step: along the joint's current direction from signedValue, or free in auto-vector mode.
    public boolean autoVector;
    public JointForce vectorForce;

    public ItemPair(String id, Body first, Body second, Point2 point, JointParams params) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.point = point;
        this.params = params;
        ArrayList<Particle> items = new ArrayList<>(2);
        items.add(first.shape);
        if (second != null) {
            items.add(second.shape);
        }
        this.items = items;
        this.linkedObjects = items;
        this.line = new ConnectionInfo(this);
    }

    /** True when the joint has no second body and holds its first end at a fixed point. */
    public boolean isFixed() {
        return this.second == null;
    }

    /** True when both joints join the same bodies. */
    public boolean isLinkedWith(ItemPair other) {
        return new HashSet<>(this.items).equals(new HashSet<>(other.items));
    }

    @Override
    public List getLinks() {
        return this.items;
    }

    @Override
    public Point2 getPivot() {
        return this.point;
    }

    /**
     * The Joint names its ends the other way round: its second anchor is the end always on a body
     * (first here), its first anchor the end that is null for a joint fixed at point (second
     * here), as the callers read them (JointRenderer, SceneUtils, SnapHandler, ObjectGroup).
     */
    @Override
    public Attachable getFirstAnchor() {
        return this.second;
    }

    @Override
    public Attachable getSecondAnchor() {
        return this.first;
    }

    @Override
    public double getLength() {
        return this.params.distance;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public JointParams getParams() {
        return this.params;
    }

    @Override
    public String toString() {
        return "j" + this.id + this.items;
    }
}
