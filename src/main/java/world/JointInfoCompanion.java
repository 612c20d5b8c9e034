/*
 * Returns the shared JointInfoSerializer instance that JointInfo.serializer() hands out.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class JointInfoCompanion {
    public final KSerializer serializer() {
        return JointInfoSerializer.INSTANCE;
    }
}
