/*
 * Hands out the single shared SphereSerializer instance, which serves as Sphere's serializer.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class SphereCompanion {
    public final KSerializer serializer() {
        return SphereSerializer.INSTANCE;
    }

}
