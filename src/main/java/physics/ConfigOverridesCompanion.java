/*
 * Static companion whose serializer method returns the shared ConfigOverridesSerializer instance.
 */
package physics;

import kotlinx.serialization.KSerializer;

public final class ConfigOverridesCompanion {
    public ConfigOverridesCompanion() {
    }

    public KSerializer serializer() {
        return ConfigOverridesSerializer.instance;
    }
}
