/*
 * Gives JointBreakParams static access to the single shared JointBreakParamsSerializer.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class JointBreakParamsCompanion {
    public final KSerializer serializer() {
        return JointBreakParamsSerializer.INSTANCE;
    }
}
