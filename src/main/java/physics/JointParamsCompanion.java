/*
 * Gives access to the one shared JointParamsSerializer instance.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class JointParamsCompanion {
    public final KSerializer serializer() {
        return JointParamsSerializer.instance;
    }
}
