/*
 * Keeps the world's particles and the groups derived from them. Every change to the object list
 * through addObject, removeObjects or setObjects ends with refreshGroups, so groups follows
 * objects. Removal also detaches strands from both of their ends and drops glue pairs that would
 * still reach objects that stay. findSmallestGroupIndex chooses, among the groups with no dynamic
 * object that are not yet frozen, the one with the lowest order.
 */
package physics;

import app.cookie.CookiePolicy;
import app.core.MultiAdapter;
import geom.MutableVector;
import world.LoggerHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

public final class ObjectContainer {
    public double scale;

    public final double lowBound;
    public final double highBound;

    /**
     * The entries are Particle instances; every method here casts them to Particle.
     */
    public final ArrayList objects;

    /**
     * Rebuilt from objects by refreshGroups and not edited directly here.
     */
    public final ArrayList groups;

    public final MutableVector extentA;

    public final MutableVector extentB;

    // Velocity of the moving frame (extentB: the fling and the accelerometer set it) and sideways
    // gravity, read by the joints and gravity forces.
    public final MutableVector frameVelocity;
    public double sideGravity;
    // Steps run on this world.
    public int frame;


    public ObjectContainer(double min, double max) {
        this.lowBound = min;
        this.highBound = max;
        this.objects = new ArrayList();
        this.groups = new ArrayList();
        this.extentA = new MutableVector();
        this.extentB = new MutableVector();
        // This is an alias, not a copy, so zeroing extentB in setObjects also stops the frame.
        this.frameVelocity = this.extentB;
    }

    /**
     * Ids must be unique; a match aborts before the list or the groups are touched.
     */
    public final void addObject(Solid object) {
        for (Object element : this.objects) {
            Particle existing = (Particle) element;
            if (existing.id == object.getId()) {
                String message = "object with same id " + object.getId() + " already exists";
                throw new IllegalArgumentException(message);
            }
        }

        this.objects.add((Particle) object);
        this.refreshGroups();
    }

    /**
     * Uses the first group that contains the object. An object that is in no group counts as not
     * frozen.
     */
    public final boolean isInFrozenGroup(Solid object) {
        ArrayList groups = this.groups;
        int size = groups.size();
        ObjectGroup found = null;

        for (int index = 0; index < size; index++) {
            ObjectGroup group = (ObjectGroup) groups.get(index);
            if (CollectionsKt.contains(group.objects, object)) {
                found = group;
                break;
            }
        }

        if (found != null) {
            return found.frozen;
        }

        return false;
    }

    public final Sequence objectView() {
        return CollectionsKt.asSequence(this.objects);
    }

    /**
     * Removes the given objects and unhooks what still refers to them. An object whose fixture
     * still has members outside the list is only logged, and it is removed anyway.
     */
    public final void removeObjects(List objectsToRemove) {
        for (Object element : objectsToRemove) {
            Particle object = (Particle) element;
            FixtureData fixtureData = object.fixtureData;
            if (fixtureData == null) {
                continue;
            }

            List members = fixtureData.members;
            if (members.isEmpty()) continue;

            for (Object member : members) {
                if (!objectsToRemove.contains((Solid) member)) {
                    LoggerHolder.logger.warn(object + " is in group and it must be fully removed : " + object.fixtureData, new Exception());
                    break;
                }
            }
        }

        for (Object element : objectsToRemove) {
            Particle object = (Particle) element;
            // An object that is not in the list is logged with the whole removal list, and
            // processing continues.
            if (!this.objects.remove(object)) {
                LoggerHolder.logger.warn("no such object in list : " + objectsToRemove, new Exception());
            }
        }

        // the loops below iterate over copies, because they remove from the original lists
        int size = objectsToRemove.size();
        for (int index = 0; index < size; index++) {
            Particle removedObj = (Particle) objectsToRemove.get(index);
            for (Strand strand : (List<Strand>) CollectionsKt.toList(removedObj.ordered)) {
                strand.endA.strands.remove(strand);
                strand.endB.strands.remove(strand);
            }
        }

        // A pair is kept while all of its linked objects are being removed. If even one of them
        // stays, the pair is taken out of every linked object's glues.
        Iterator iterator = objectsToRemove.iterator();
        while (iterator.hasNext()) {
            Particle removedObj = (Particle) iterator.next();
            for (ItemPair pair : (List<ItemPair>) CollectionsKt.toList(removedObj.pairs)) {
                for (Particle linked : (Iterable<Particle>) pair.linkedObjects) {
                    if (!objectsToRemove.contains(linked)) {
                        for (Particle other : (List<Particle>) pair.linkedObjects) {
                            other.glues.remove(pair);
                        }
                        break;
                    }
                }
            }
        }

        MultiAdapter logger = LoggerHolder.logger;
        this.refreshGroups();
    }

    /**
     * Replaces all objects. Both extents are zeroed and the list is cleared before the ids are
     * checked, so input with a duplicate id throws and leaves the container empty. newObjects is
     * iterated up to three times, so it must give the same elements each time.
     */
    public final void setObjects(Iterable newObjects) {
        MutableVector extent = this.extentA;
        extent.x = 0.0;
        extent.y = 0.0;
        extent = this.extentB;
        extent.x = 0.0;
        extent.y = 0.0;
        this.objects.clear();

        HashSet seenIds = new HashSet();
        ArrayList distinctObjects = new ArrayList();
        for (Object element : newObjects) {
            // Counts an element only when its id was not seen before; for example, ids 1, 2, 2
            // give 2 distinct objects.
            if (seenIds.add(((Particle) element).id)) {
                distinctObjects.add(element);
            }
        }

        int distinctCount = distinctObjects.size();
        int count;
        if (newObjects instanceof Collection) {
            count = ((Collection) newObjects).size();
        } else {
            count = 0;

            for (Object ignored : newObjects) {
                if (++count < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }

        // Continuing that example, 2 distinct objects against a count of 3 means a duplicate, so
        // the method throws.
        if (distinctCount != count) {
            throw new IllegalArgumentException("there are some newObjects with same id");
        }

        CollectionsKt.addAll(this.objects, newObjects);
        this.refreshGroups();
    }

    /**
     * Groups that hold a dynamic object, or that are already frozen, are not candidates. Among the
     * rest, the lowest order wins, and on a tie the earlier group is kept because the comparison
     * is strict. Returns that group's order, or -1 when there is no candidate.
     */
    public final int findSmallestGroupIndex() {
        ArrayList groups = this.groups;

        ArrayList groupsToFreeze = new ArrayList();

        groupLoop:
        for (Object element : groups) {
            ObjectGroup group = (ObjectGroup) element;
            for (Particle object : group.objects) {
                if (object.isDynamic) {
                    continue groupLoop;
                }
            }

            if (group.frozen) {
                continue;
            }

            groupsToFreeze.add(group);
        }

        ObjectGroup smallestGroup = null;

        Iterator iterator = groupsToFreeze.iterator();
        if (iterator.hasNext()) {
            smallestGroup = (ObjectGroup) iterator.next();
            double minOrder = smallestGroup.order;

            while (iterator.hasNext()) {
                ObjectGroup group = (ObjectGroup) iterator.next();
                double currentValue = group.order;
                // For example, candidate orders 4, 2, 2 select the first group with order 2.
                if (Double.compare(minOrder, currentValue) > 0) {
                    smallestGroup = group;
                    minOrder = currentValue;
                }
            }
        }

        if (smallestGroup != null) {
            return smallestGroup.order;
        } else {
            return -1;
        }
    }

    /**
     * The true flag is passed unchanged to CookiePolicy.updateGroups, which rebuilds groups from
     * objects.
     */
    public final void refreshGroups() {
        CookiePolicy.updateGroups(this.objects, this.groups, true);
    }
}
