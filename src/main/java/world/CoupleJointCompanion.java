/*
 * Returns the shared CoupleJointSerializer instance that CoupleJoint.serializer() hands out.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class CoupleJointCompanion {
    public final KSerializer serializer() {
        return CoupleJointSerializer.INSTANCE;
    }
}
