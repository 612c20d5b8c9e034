/*
 * Hands out the single shared PolygonSerializer instance, which serves as Polygon's serializer.
 */
package world;

import kotlinx.serialization.KSerializer;

public final class PolygonCompanion {
    public final KSerializer serializer() {
        return PolygonSerializer.INSTANCE;
    }

}
