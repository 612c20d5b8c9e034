/*
 * Returns the shared FixedJointSerializer instance that FixedJoint.serializer() hands out.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class FixedJointCompanion {
    public final KSerializer serializer() {
        return FixedJointSerializer.INSTANCE;
    }
}
