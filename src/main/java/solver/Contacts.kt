package solver

import app.util3.Helpers
import physics.ObjectContainer
import physics.Particle
import physics.Strand
import physics.ThreadSegment

/**
 * The contact pass before each step: for every two bodies of the world whose shapes overlap
 * (Helpers.intersect), the Strand between them holds one ThreadSegment per contact point
 * (position, normal angle, depth); a pair that no longer touches loses its strand. When a strand
 * comes or goes, the world's islands are grouped again (a touching pair steps as one island).
 */
object Contacts {
    @JvmStatic
    fun refresh(world: ObjectContainer) {
        @Suppress("UNCHECKED_CAST")
        val bodies = world.objects as List<Particle>
        var changed = false
        for (i in bodies.indices) {
            val first = bodies[i]
            for (j in i + 1 until bodies.size) {
                val second = bodies[j]
                if (first.isFixed && second.isFixed) {
                    continue
                }
                // Joined bodies do not collide (Particle.addPair drops their contacts).
                if (first.pairs.any { it.items.contains(second) }) {
                    continue
                }
                val contacts = Helpers.intersect(first.shape, second.shape).orEmpty()
                var strand = first.ordered.firstOrNull { it.endA == second || it.endB == second }
                if (contacts.isEmpty()) {
                    if (strand != null) {
                        first.ordered.remove(strand)
                        second.ordered.remove(strand)
                        changed = true
                    }
                    continue
                }
                if (strand == null) {
                    strand = Strand(first, second)
                    first.ordered.add(strand)
                    second.ordered.add(strand)
                    changed = true
                }
                update(strand, contacts)
            }
        }
        if (changed) {
            world.refreshGroups()
        }
    }

    /** Sets the strand's segments to the contact points, reusing them by index. */
    private fun update(strand: Strand, contacts: List<physics.DeformInfo>) {
        val segments = strand.segments
        val fromA = strand.endA.shape.center
        val fromB = strand.endB.shape.center
        for ((index, contact) in contacts.withIndex()) {
            // The segment's angle points from endA toward endB (its normal force pushes them apart).
            var angle = contact.forceAngle
            if (Math.cos(angle) * (fromB.x - fromA.x) + Math.sin(angle) * (fromB.y - fromA.y) < 0.0) {
                angle = app.util2.CoreUtils.shiftAngle(angle)
            }
            if (index < segments.size) {
                segments[index].update(angle, contact.depth, contact.pt)
            } else {
                val segment = ThreadSegment(strand, "c${strand.endA.id}-${strand.endB.id}-$index", contact.pt, angle, contact.depth, index * 3)
                segment.update(angle, contact.depth, contact.pt)
                segments.add(segment)
                strand.aSideContacts = null
                strand.bSideContacts = null
            }
        }
        if (segments.size > contacts.size) {
            segments.subList(contacts.size, segments.size).clear()
            strand.aSideContacts = null
            strand.bSideContacts = null
        }
    }
}
