/*
 * Returns the shared WorldViewSerializer instance for callers of the companion.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class WorldViewCompanion {
    public final KSerializer serializer() {
        return WorldViewSerializer.INSTANCE;
    }
}
