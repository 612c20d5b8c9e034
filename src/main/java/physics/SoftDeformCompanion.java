/*
 * Gives access to the one shared SoftDeformSerializer instance.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class SoftDeformCompanion {
    public final KSerializer serializer() {
        return SoftDeformSerializer.instance;
    }
}
