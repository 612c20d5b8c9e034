/*
 * Static companion whose serializer method returns the shared RestitValSerializer instance.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class RestitValCompanion {
    public RestitValCompanion() {
    }

    public KSerializer serializer() {
        return RestitValSerializer.instance;
    }
}
