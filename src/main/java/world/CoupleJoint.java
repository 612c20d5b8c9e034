/*
 * Holds one serialized joint between two bodies: two required JointInfo ends plus optional break
 * settings, bending coefficient, bending resistance, ratio and joint params.
 * CoupleJointSerializer.deserialize builds it through the bitmask constructor, and a
 * three-argument constructor serves direct use. Both constructors leave absent optionals at null
 * or 0.0, the same defaults that serialize skips.
 */
package world;

import physics.BendingResistance;
import physics.JointBreakParams;
import physics.JointParams;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class CoupleJoint {
    public static final CoupleJointCompanion Companion = new CoupleJointCompanion();
    public final JointInfo endA;
    public final JointInfo endB;
    public final JointBreakParams fixture;
    /**
     * A primitive, so its default is 0.0 rather than null.
     */
    public final double bendingCoef;
    public final BendingResistance form;
    public final Double ratio;
    public final JointParams params;

    /**
     * Bits 1 and 2 (mask 3) mark the required ends, and bits 4 to 64 mark the optionals in element
     * order. For seen = 67 (1+2+64) the ends and params are kept and the rest fall back to null or
     * 0.0. For seen = 65 endB is missing, so the check throws.
     */
    public CoupleJoint(int seen, JointInfo endA, JointInfo endB, JointBreakParams fixture, double bendingCoef, BendingResistance form, Double ratio, JointParams params) {
        if (3 != (seen & 3)) {
            // reports the missing required fields
            PluginExceptionsKt.throwMissingFieldException(seen, 3, CoupleJointSerializer.descriptor);
            throw null;
        }
        this.endA = endA;
        this.endB = endB;
        if ((seen & 4) == 0) {
            this.fixture = null;
        } else {
            this.fixture = fixture;
        }
        if ((seen & 8) == 0) {
            this.bendingCoef = 0.0d;
        } else {
            this.bendingCoef = bendingCoef;
        }
        if ((seen & 16) == 0) {
            this.form = null;
        } else {
            this.form = form;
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

    /**
     * Code path. Only params is set besides the ends; fixture, form and ratio stay null and
     * bendingCoef stays 0.0, so serialize omits them unless shouldEncodeElementDefault() is true.
     */
    public CoupleJoint(JointInfo endA, JointInfo endB, JointParams params) {
        this.endA = endA;
        this.endB = endB;
        this.fixture = null;
        this.bendingCoef = 0.0d;
        this.form = null;
        this.ratio = null;
        this.params = params;
    }

    /** The class's serializer, as Kotlin callers name it. */
    @SuppressWarnings("unchecked")
    public static kotlinx.serialization.KSerializer<CoupleJoint> serializer() {
        return Companion.serializer();
    }
}
