/*
 * Hands out the single shared ByWidthSerializer instance, which serves as ByWidth's serializer.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class ByWidthCompanion {
    public final KSerializer serializer() {
        return ByWidthSerializer.INSTANCE;
    }

}
