package world;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import physics.ConfigOverrides;

/**
 * Serialized group: a type name, the ids of its member objects and the optional overrides that
 * apply to them.
 */
public final class ObjGroup {
    public static final ObjGroupSerializerCompanion Companion = new ObjGroupSerializerCompanion();
    // Index 1, the id list, is the only element with a serializer of its own.
    public static final KSerializer[] fieldSerializers = {null, new ArrayListSerializer(LongSerializer.INSTANCE), null};
    public final String type;
    public final List<Long> objsIds;
    public final ConfigOverrides configOverrides;

    public ObjGroup(String type, List<Long> objsIds, ConfigOverrides configOverrides) {
        this.type = type;
        this.objsIds = objsIds;
        this.configOverrides = configOverrides;
    }

    // Used by the deserializer; type (bit 0) and objsIds (bit 1) are required.
    public ObjGroup(int seen, String type, List objsIds, ConfigOverrides configOverrides) {
        if ((seen & 3) != 3) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, ObjGroupSerializer.descriptor);
            throw null;
        }
        this.type = type;
        this.objsIds = objsIds;
        this.configOverrides = (seen & 4) == 0 ? null : configOverrides;
    }
}
