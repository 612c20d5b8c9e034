/*
 * Hands out the single shared VelocitySerializer instance, which serves as Velocity's serializer.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class VelocityCompanion {
    public final KSerializer serializer() {
        return VelocitySerializer.INSTANCE;
    }

}
