/*
 * Splits particles into groups that are linked through strands and contact pairs. collectConnected
 * walks outward from root particles, one layer per round, until no unseen particle is found.
 * updateGroups either clears the shared groups list or removes only the groups that hold the given
 * movable particles. It then builds one non-fixed group per connected set of movable particles and
 * adds them to that list in place. A full rebuild also appends one group holding all the fixed
 * particles.
 */
package app.cookie;

import app.core.MultiAdapter;

import world.LoggerHolder;
import world.PhysParam;

import physics.ItemPair;
import physics.ObjectGroup;
import physics.Particle;
import physics.Strand;
import physics.TouchTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Groups of particles connected through contacts and joints.
 */
public class CookiePolicy {

    // Collects every particle reachable from the given roots through strands and pairs.
    public static Set collectConnected(int flags, List items) {
        // Only bit 2 of flags is read here: for example, flags 6 gives 6 & 2 = 2, so fixed
        // particles are never added as new neighbours.
        boolean skipFixed = (flags & 2) != 0;
        // The insertion-ordered set records every particle already seen, so each round can only
        // add unseen particles and the loop must end.
        LinkedHashSet reached = new LinkedHashSet();
        while (true) {
            Iterable<Particle> iterable = (Iterable) items;
            CollectionsKt.addAll(reached, iterable);
            ArrayList strandLinked = new ArrayList();
            for (Particle particle : iterable) {
                Object linked;
                // A fixed particle adds no strand neighbours, but the loop below still follows its
                // contact pairs.
                if (particle.fixed) {
                    linked = CollectionsKt.emptyList();
                } else {
                    ArrayList strandParticles = new ArrayList();
                    for (Strand strand : (ArrayList<Strand>) particle.strands) {
                        CollectionsKt.addAll(strandParticles, (Iterable) strand.endPoints);
                    }
                    linked = strandParticles;
                }
                CollectionsKt.addAll(strandLinked, (Iterable) linked);
            }
            ArrayList pairLinked = new ArrayList();
            for (Particle particle : iterable) {
                ArrayList<ItemPair> pairs = particle.pairs;
                ArrayList pairItems = new ArrayList();
                for (ItemPair pair : pairs) {
                    CollectionsKt.addAll(pairItems, (Iterable) pair.items);
                }
                CollectionsKt.addAll(pairLinked, pairItems);
            }
            List<Particle> plus = CollectionsKt.plus(strandLinked, pairLinked);
            ArrayList next = new ArrayList();
            for (Particle candidate : plus) {
                // A candidate is kept only if it is new and, when skipFixed is set, movable.
                // Duplicates can remain in next, but the set removes them in the next round.
                if ((!skipFixed || !candidate.fixed) && !reached.contains(candidate)) {
                    next.add(candidate);
                }
            }
            // An empty frontier means the whole connected set has been reached.
            if (next.isEmpty()) {
                return reached;
            }
            items = next;
        }
    }

    public static void updateGroups(Iterable iterable, ArrayList groups, boolean rebuild) {
        Object found;
        if (rebuild) {
            groups.clear();
        } else {
            // In an incremental update, groups that hold none of the given movable particles stay
            // as they are, including an existing fixed group.
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                Particle particle = (Particle) it.next();
                if (!particle.fixed) {
                    // This search stops at the first group that contains the particle, so only
                    // that one group is removed for each occurrence.
                    Iterator groupIterator = groups.iterator();
                    while (true) {
                        if (!groupIterator.hasNext()) {
                            found = null;
                            break;
                        } else {
                            found = groupIterator.next();
                            if (((ObjectGroup) found).objects.contains(particle)) {
                                break;
                            }
                        }
                    }
                    ObjectGroup objectGroup = (ObjectGroup) found;
                    if (objectGroup != null) {
                        MultiAdapter adapter = LoggerHolder.logger;
                        groups.remove(objectGroup);
                    }
                }
            }
        }
        ArrayList newGroups = new ArrayList();
        outer:
        for (Object item : iterable) {
            Particle particle = (Particle) item;
            if (!particle.fixed) {
                // A particle already covered by a group built in this call is skipped, so each
                // connected set is built only once.
                if (!newGroups.isEmpty()) {
                    for (Object existing : newGroups) {
                        if (((ObjectGroup) existing).objects.contains(particle)) {
                            continue outer;
                        }
                    }
                }
                // The root is movable, and flags 6 stops the walk from adding fixed particles
                // through links, so the new group holds movable particles only.
                List<Particle> connected = CollectionsKt.toList(collectConnected(6, Collections.singletonList(particle)));
                ObjectGroup group = new ObjectGroup(connected, false);
                for (Particle member : connected) {
                    TouchTracker tracker = member.touchTracker;
                    // A member touched within the recent history window is reset; for example,
                    // tick 100, lastTick 95 and a window of 10 give 100 < 105, so it resets.
                    if (tracker.tick < tracker.lastTick + PhysParam.vibrationDetectionHist.value) {
                        MultiAdapter adapter = LoggerHolder.logger;
                        tracker.reset();
                    }
                }
                newGroups.add(group);
                MultiAdapter adapter = LoggerHolder.logger;
            }
        }
        // The new groups go after the groups that were kept.
        CollectionsKt.addAll(groups, newGroups);
        if (rebuild) {
            ArrayList fixedParticles = new ArrayList();
            for (Object item : iterable) {
                if (((Particle) item).fixed) {
                    fixedParticles.add(item);
                }
            }
            if (!fixedParticles.isEmpty()) {
                // Repeated fixed particles in the input collapse to one entry while keeping their
                // first-seen order.
                LinkedHashSet uniqueFixed = new LinkedHashSet(fixedParticles);
                groups.add(new ObjectGroup(CollectionsKt.toList(uniqueFixed), true));
            }
        }
    }
}
