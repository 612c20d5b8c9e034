/*
 * Gathers particles that are simulated together and decides when they can be frozen. updateFreeze
 * runs three checks in order: every object must have been vibrating long enough, no object may be
 * detached, and only then are velocities zeroed, touch trackers reset and the group marked frozen.
 * Any failed check returns early and leaves the group unchanged. sizeRatio is fixed at
 * construction from the largest and smallest object sizes.
 */
package physics;

import app.core.MultiAdapter;
import geom.CartesianVector;
import geom.Rectangle;
import geom.Vectors;
import vibration.VibrationHistory;
import world.LoggerHolder;
import world.PhysParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class ObjectGroup {
    public final List<Particle> objects;
    public boolean frozen;
    public boolean ready;
    public double weight;
    public int order;
    public final double sizeRatio;
    // Steps run since the group was formed; whether its first step found a collision, and the
    // closing speed of that collision.
    public int age;
    public boolean collided;
    public double impactSpeed;

    /**
     * An empty list throws NoSuchElementException. For example, sizes 2, 3 and 6 give a sizeRatio
     * of 6 / 2 = 3.0.
     */
    public ObjectGroup(List<Particle> objects, boolean frozen) {
        this.objects = objects;
        this.frozen = frozen;
        Iterator<Particle> iterator = objects.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        double maxSize = iterator.next().size;
        while (iterator.hasNext()) {
            maxSize = Math.max(maxSize, iterator.next().size);
        }
        Iterator<Particle> minIterator = this.objects.iterator();
        if (!minIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        double minSize = minIterator.next().size;
        while (minIterator.hasNext()) {
            minSize = Math.min(minSize, minIterator.next().size);
        }
        sizeRatio = maxSize / minSize;
    }

    /**
     * Does nothing for a group that is already frozen, or when freezing is disabled in PhysParam.
     */
    public final void updateFreeze() {
        if (this.frozen) return;

        boolean detectVibration = PhysParam.isFreezeEnabled.isEnabled();
        if (!detectVibration) return;

        // every object must have vibrated long enough to be frozen
        for (Particle object : this.objects) {
            TouchTracker tracker = object.touchTracker;

            for (VibrationHistory history : tracker.histories) {
                if (!history.isVibrating(tracker.tick)) {
                    return;
                }
            }

            // the first freeze settings found in the group's fixtures
            ConfigOverrides freezeParams = null;
            for (Particle other : this.objects) {
                FixtureData fixtureData = other.fixtureData;
                if (fixtureData != null) freezeParams = fixtureData.freezeParams;

                if (freezeParams != null) {
                    break;
                }
            }

            int freezeVibrCount;
            // A contacted object uses a fixed count of 8; otherwise the count comes from
            // PhysParam. For example, a count of 10 with a coefficient of 0.5 becomes 5.
            if (tracker.contacted) {
                freezeVibrCount = 8;
            } else {
                freezeVibrCount = ((int) PhysParam.vibrCountForFreeze.value);
            }
            if (freezeParams != null) {
                freezeVibrCount = (int) (freezeParams.vibrCountForFreezeChangeCoef * freezeVibrCount);
            }

            // The tracker must have run longer than the detection history before any history is
            // judged.
            if (!(tracker.tick > PhysParam.vibrationDetectionHist.value)) return;

            for (VibrationHistory history : tracker.histories) {
                // A history with at most freezeVibrCount vibrations must also have lasted more
                // than four periods. For example, with a period of 10, startTick 100 and tick 140,
                // 140 <= 140 holds and freezing stops.
                boolean reachedCountForFreeze = history.vibrationCount <= freezeVibrCount;
                if (reachedCountForFreeze) {
                    int histIntervalEndTick = tracker.tick;
                    int histIntervalStartTick = history.startTick;
                    if (histIntervalEndTick <= VibrationHistory.getPeriodTicks() * 4 + histIntervalStartTick) return;
                }
            }
        }

        // A group with even one detached object is never frozen.
        for (Particle object : this.objects) {
            boolean isDetached;

            FixtureData fixtureData = object.fixtureData;
            if (fixtureData != null) {
                List<Solid> members = fixtureData.members;

                // a joint leading out of the fixture, or one without an anchor
                boolean hasOpenJoint = false;
                // A joint counts as open if it links outside the fixture's members or has no first
                // anchor; one open joint keeps the fixture attached.
                memberLoop:
                for (Solid member : members) {
                    for (Joint joint : (Iterable<Joint>) member.getJoints()) {
                        boolean areAllLinkedObjectsInFixture = true;
                        for (Solid linkedObject : (Iterable<Solid>) joint.getLinks()) {
                            if (!members.contains(linkedObject)) {
                                areAllLinkedObjectsInFixture = false;
                                break;
                            }
                        }
                        if (!areAllLinkedObjectsInFixture || joint.getFirstAnchor() == null) {
                            hasOpenJoint = true;
                            break memberLoop;
                        }
                    }
                }

                int connectionsCount = 0;
                for (Solid member : members) {
                    for (Strand strand : (ArrayList<Strand>) ((Particle) member).strands) {
                        connectionsCount += strand.segments.size();
                    }
                }
                // Fixture members are counted together, so two segments across all their strands
                // already mean the fixture is attached.
                isDetached = connectionsCount <= 1 && !hasOpenJoint;
            } else {
                boolean hasNoGlue = object.glues.isEmpty();

                if (object.shape instanceof Rectangle) {
                    int connectionsCount = 0;
                    List<Strand> strands = new ArrayList<>();
                    for (Object element : object.strands) {
                        Strand strand = (Strand) element;
                        // Strands that report a cached size are left out of the count.
                        if (!strand.hasCachedSize()) strands.add(strand);
                    }

                    for (Strand strand : strands) {
                        connectionsCount += strand.segments.size();
                    }

                    // Rectangles tolerate a single segment when they have no glue; other shapes
                    // need zero segments and no glue to count as detached.
                    isDetached = connectionsCount <= 1 && hasNoGlue;
                } else {
                    int segmentsCount = 0;
                    List<Strand> strands = new ArrayList<>();
                    for (Object element : object.strands) {
                        Strand strand = (Strand) element;
                        if (!strand.hasCachedSize()) strands.add(strand);
                    }

                    for (Strand strand : strands) {
                        segmentsCount += strand.segments.size();
                    }

                    isDetached = segmentsCount == 0 && hasNoGlue;
                }
            }

            if (isDetached) {
                MultiAdapter logger = LoggerHolder.logger;
                return;
            }
        }

        // Zeroing both the current and previous velocity and resetting the tracker means the next
        // freeze check starts from fresh histories.
        for (Particle object : this.objects) {
            CartesianVector zero = Vectors.ZERO;
            object.velocity = zero;
            object.angularVelocity = 0.0;
            object.prevVelocity = zero;
            object.touchTracker.reset();
        }

        MultiAdapter logger = LoggerHolder.logger;

        this.frozen = true;
    }

    @Override
    public final String toString() {
        return this.objects.toString();
    }

}
