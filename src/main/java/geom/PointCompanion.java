/*
 * Hands out the single shared PointSerializer instance that encodes and decodes Point2.
 */
package geom;

import kotlinx.serialization.KSerializer;

public final class PointCompanion {
    public KSerializer serializer() {
        return PointSerializer.INSTANCE;
    }
}
