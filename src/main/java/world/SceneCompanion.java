/*
 * Hands out the single shared SceneSerializer instance, which serves as Scene's serializer.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class SceneCompanion {
    public final KSerializer serializer() {
        return SceneSerializer.INSTANCE;
    }

}
