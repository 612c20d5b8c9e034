/*
 * Holds one joint end as a long objId and two doubles, fromCenterLen and fromCenterAngle,
 * serialized by JointInfoSerializer with all three required.
 */
package world;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class JointInfo {
    public static final JointInfoCompanion Companion = new JointInfoCompanion();
    public final long objId;
    public final double fromCenterLen;
    public final double fromCenterAngle;

    /**
     * Mask 7 needs all three bits. For example, seen = 3, with the angle missing, throws
     * MissingFieldException through the library helper.
     */
    public JointInfo(int seen, long objId, double fromCenterLen, double fromCenterAngle) {
        if (7 != (seen & 7)) {
            // reports the missing required fields
            PluginExceptionsKt.throwMissingFieldException(seen, 7, JointInfoSerializer.descriptor);
            throw null;
        }
        this.objId = objId;
        this.fromCenterLen = fromCenterLen;
        this.fromCenterAngle = fromCenterAngle;
    }

    public JointInfo(long objId, double fromCenterLen, double fromCenterAngle) {
        this.objId = objId;
        this.fromCenterLen = fromCenterLen;
        this.fromCenterAngle = fromCenterAngle;
    }

    /** The class's serializer, as Kotlin callers name it. */
    @SuppressWarnings("unchecked")
    public static kotlinx.serialization.KSerializer<JointInfo> serializer() {
        return Companion.serializer();
    }
}
