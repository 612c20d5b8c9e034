package world;

import kotlinx.serialization.KSerializer;

public final class ShapeCompanion {
    public final KSerializer serializer() {
        // Resolves the lazily built Shape serializer when this is called.
        return (KSerializer) ((D1.f_2) Shape.serializerLazy).getValue();
    }

}
