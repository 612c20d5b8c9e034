/*
 * Static holder reached through BendingResistance.Companion whose only method returns the shared
 * serializer singleton.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class BendingResistanceCompanion {
    public BendingResistanceCompanion() {
    }

    public KSerializer serializer() {
        return BendingResistanceSerializer.instance;
    }
}
