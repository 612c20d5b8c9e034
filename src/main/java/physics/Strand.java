/*
 * Connects two Particle end points and owns the list of ThreadSegments along that connection. The
 * constructor caches the smaller spacing of the two ends and its reciprocal. getContacts turns
 * each segment's current geometry into a new DeformInfo. getContactsFor collects, for one end, the
 * contact points of each segment and of its children. hasSlack reports whether any segment's
 * contactState is positive.
 */
package physics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;

public final class Strand implements ContactSource {
    public final Particle endA;
    public final Particle endB;
    public final ArrayList<ThreadSegment> segments;
    public final List<Particle> endPoints;
    // endPoints, as the grouping code names them.
    public final List<Particle> particles;
    public final double minSpacing;
    public final double invMinSpacing;
    public ContactPoint[] bSideContacts;
    public ContactPoint[] aSideContacts;
    /**
     * Only its nullness is read here, by hasCachedSize.
     */
    public Integer cacheMark;

    public Strand(Particle endA, Particle endB) {
        this.endA = endA;
        this.endB = endB;
        this.segments = new ArrayList();
        // listOf keeps the order endA, endB, and particles refers to the same list object.
        this.endPoints = CollectionsKt.listOf(new Particle[]{endA, endB});
        this.particles = this.endPoints;
        // smallest spacing of the two end points
        Iterator iterator = endPoints.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        double spacing = ((Particle) iterator.next()).spacing;
        while (iterator.hasNext()) {
            spacing = Math.min(spacing, ((Particle) iterator.next()).spacing);
        }
        this.minSpacing = spacing;
        // Example: spacings of 0.5 and 2.0 give minSpacing 0.5 and invMinSpacing 2.0. A zero
        // spacing gives an infinite reciprocal rather than an exception.
        this.invMinSpacing = (double) 1 / minSpacing;
    }

    @Override
    public List getPoints() {
        return endPoints;
    }

    @Override
    public ArrayList getContacts() {
        // Builds a new list on each call, with one DeformInfo per segment in segment order, taken
        // from the position, length and angle at call time.
        ArrayList segments2 = segments;
        ArrayList result = new ArrayList(segments2.size());
        Iterator iterator = segments2.iterator();
        while (iterator.hasNext()) {
            ThreadSegment segment = (ThreadSegment) iterator.next();
            result.add(new DeformInfo(segment.position, segment.length, segment.angle));
        }
        return result;
    }

    public ContactPoint[] getContactsFor(Particle endPoint) {
        // Any argument other than endA, including an unrelated particle, takes the endB branch.
        if (endPoint == endA) {
            if (aSideContacts != null)
                return aSideContacts;
            ArrayList segments2 = segments;
            ArrayList list = new ArrayList();
            Iterator iterator = segments2.iterator();
            while (iterator.hasNext()) {
                ThreadSegment segment = (ThreadSegment) iterator.next();
                // The upper contact is chosen when this end is the owning strand's endA, and the
                // lower one otherwise. The same rule applies to frontChild and rearChild, using
                // their own strands.
                ContactPoint contactPoint = endA == segment.strand.endA
                        ? segment.upperContact
                        : segment.lowerContact;
                List result = CollectionsKt.listOf(new ContactPoint[] {
                        contactPoint,
                        endA == segment.frontChild.strand.endA
                                ? segment.frontChild.upperContact
                                : segment.frontChild.lowerContact
                });
                // Each segment contributes two contact points without a rear child and three with
                // one, in the order segment, front, rear.
                if (segment.rearChild != null)
                    result = CollectionsKt.plus((Collection) result,
                            endA == segment.rearChild.strand.endA
                                    ? segment.rearChild.upperContact
                                    : segment.rearChild.lowerContact);
                CollectionsKt.addAll(list, (Iterable) result);
            }
            // The array is stored per side and returned unchanged on later calls, so segments
            // added afterwards do not appear in it.
            return aSideContacts = (ContactPoint[]) list.toArray(new ContactPoint[0]);
        } else {
            if (bSideContacts != null)
                return bSideContacts;
            ArrayList segments2 = segments;
            ArrayList list = new ArrayList();
            Iterator iterator = segments2.iterator();
            while (iterator.hasNext()) {
                ThreadSegment segment = (ThreadSegment) iterator.next();
                ContactPoint contactPoint = endB == segment.strand.endA
                        ? segment.upperContact
                        : segment.lowerContact;
                List result = CollectionsKt.listOf(new ContactPoint[] {
                        contactPoint,
                        endB == segment.frontChild.strand.endA
                                ? segment.frontChild.upperContact
                                : segment.frontChild.lowerContact
                });
                if (segment.rearChild != null)
                    result = CollectionsKt.plus((Collection) result,
                            endB == segment.rearChild.strand.endA
                                    ? segment.rearChild.upperContact
                                    : segment.rearChild.lowerContact);
                CollectionsKt.addAll(list, (Iterable) result);
            }
            return bSideContacts = (ContactPoint[]) list.toArray(new ContactPoint[0]);
        }
    }

    public boolean hasCachedSize() {
        return cacheMark != null;
    }

    /**
     * Returns true as soon as one segment has a contactState value above 0; an empty segment list
     * gives false.
     */
    public boolean hasSlack() {
        ArrayList segs = segments;
        boolean ok = true;
        for (int idx = 0, len = segs.size(); idx < len; idx++) {
            if (((ThreadSegment) segs.get(idx)).contactState.value > 0.0) {
                ok = false;
                break;
            }
        }
        return !ok;
    }

    @Override
    public String toString() {
        // The text form joins the two ends' own toString results with an ampersand.
        return endA + "&" + endB;
    }
}
