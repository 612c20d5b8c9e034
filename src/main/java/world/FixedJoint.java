/*
 * Holds one serialized joint that fixes a JointInfo end at an x and y offset, with optional break
 * settings, bending coefficient, ratio and joint params. FixedJointSerializer builds it through
 * the bitmask constructor. The four-argument constructor leaves every optional at null or 0.0, so
 * serialize skips them.
 */
package world;

import physics.JointBreakParams;
import physics.JointParams;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class FixedJoint {
    public static final FixedJointCompanion Companion = new FixedJointCompanion();
    public final JointInfo endA;
    public final double offsetX;
    public final double offsetY;
    public final JointBreakParams fixture;
    public final double bendingCoef;
    public final Double ratio;
    public final JointParams params;

    /**
     * Mask 7 requires the end and both offsets, as bits 1, 2 and 4. For example, seen = 7 keeps
     * only those and defaults the rest, while seen = 5 lacks offsetX and throws.
     */
    public FixedJoint(int seen, JointInfo endA, double offsetX, double offsetY, JointBreakParams fixture, double bendingCoef, Double ratio, JointParams params) {
        if (7 != (seen & 7)) {
            // reports the missing required fields
            PluginExceptionsKt.throwMissingFieldException(seen, 7, FixedJointSerializer.descriptor);
            throw null;
        }
        this.endA = endA;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if ((seen & 8) == 0) {
            this.fixture = null;
        } else {
            this.fixture = fixture;
        }
        if ((seen & 16) == 0) {
            this.bendingCoef = 0.0d;
        } else {
            this.bendingCoef = bendingCoef;
        }
        if ((seen & 32) == 0) {
            this.ratio = null;
        } else {
            this.ratio = ratio;
        }
        if ((seen & 64) == 0) {
            this.params = null;
        } else {
            this.params = params;
        }
    }

    public FixedJoint(JointInfo endA, double offsetX, double offsetY, JointParams params) {
        this.endA = endA;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.fixture = null;
        this.bendingCoef = 0.0d;
        this.ratio = null;
        this.params = params;
    }

    /** The class's serializer, as Kotlin callers name it. */
    @SuppressWarnings("unchecked")
    public static kotlinx.serialization.KSerializer<FixedJoint> serializer() {
        return Companion.serializer();
    }
}
