/*
 * A strand segment anchored at the first end particle whose shape is a Circle. It keeps offset:
 * the anchor center's coordinate along the segment angle minus the opposite end center's
 * coordinate. The offset is set at construction and recomputed after every base update.
 */
package physics

import app.serial.support.CloseUtils
import geom.Circle
import geom.Point2

internal class AnchoredConstraint(
    owner: Strand,
    id: String,
    point: Point2,
    angle: Double,
    segment: ThreadSegment,
    index: Int
) : SegmentBase(owner, id, point, angle, segment.length, index) {
    private val anchor: Particle? = owner.endPoints.firstOrNull { it.shape is Circle }
    val anchorIsFirst: Boolean = anchor == owner.endA


    private var offset = 0.0

    init {
        // Construction throws if no end particle is a Circle, because anchor is dereferenced with
        // !!.
        offset = CloseUtils.coordinateAt(anchor!!.shape.center, angle) - CloseUtils.coordinateAt(
            if (anchor === owner.endA) owner.endB!!.shape.center else owner.endA!!.shape.center, angle
        )
    }

    override fun update(angle: Double, distance: Double, point: Point2) {
        super.update(angle, distance, point)
        val anchor = anchor

        offset = CloseUtils.coordinateAt(anchor!!.shape.center, angle) - CloseUtils.coordinateAt(
            if (anchor === strand.endA) strand.endB!!.shape.center else strand.endA!!.shape.center, angle
        )
    }
}
