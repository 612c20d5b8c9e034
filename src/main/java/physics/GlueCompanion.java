/*
 * Gives Glue static access to the single shared GlueSerializer.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class GlueCompanion {
    public final KSerializer serializer() {
        return GlueSerializer.INSTANCE;
    }
}
