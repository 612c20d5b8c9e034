/*
 * Returns the sealed-class serializer for Shape by reading Shape's shared lazy value, so the
 * serializer is built on the first call and that same instance is returned afterwards.
 */
package world;

import kotlin.Lazy;
import kotlinx.serialization.KSerializer;

public final class ShapeCompanion {
    public final KSerializer serializer() {
        return (KSerializer) ((Lazy) Shape.serializerLazy).getValue();
    }

}
