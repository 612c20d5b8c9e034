/*
 * Converts a Scene to and from a kotlinx.serialization format through one shared descriptor that
 * names its six elements in index order. Decoding takes elements in whatever order the decoder
 * reports them and keeps the value of each in a local. It records which indices appeared in a bit
 * mask, which goes to Scene's constructor with those values. Encoding writes elements in index
 * order and always writes objects and joints. Both directions take the serializers for objects,
 * groups and forces from Scene.serializers at indices 2, 4 and 5, so that array and these indices
 * must stay aligned.
 */
package world;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonArraySerializer;

/**
 * Serializer for Scene with six elements: world (0), version (1), objects (2), joints (3),
 * groups (4) and forces (5). Only objects and joints are required.
 */
public final class SceneSerializer implements GeneratedSerializer {
    /**
     * Declared before descriptor, so INSTANCE is already set when the static block below passes it
     * to the descriptor's constructor.
     */
    public static final SceneSerializer INSTANCE = new SceneSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The 6 is the element count; each addElement call takes the next index, so the calls must
        // stay in index order, and their boolean marks the element optional.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("world.Scene", INSTANCE, 6);
        desc.addElement("world", true);
        desc.addElement("version", true);
        desc.addElement("objects", false);
        desc.addElement("joints", false);
        desc.addElement("groups", true);
        desc.addElement("forces", true);
        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers = Scene.serializers;
        // Position in this array is the element index: world wrapped as nullable, version as an
        // Int, joints as a raw JsonArray, forces wrapped as nullable.
        return new KSerializer[]{BuiltinSerializersKt.getNullable(WorldViewSerializer.INSTANCE), IntSerializer.INSTANCE, serializers[2], JsonArraySerializer.INSTANCE, serializers[4], BuiltinSerializersKt.getNullable(serializers[5])};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder de = decoder.beginStructure(desc);
        KSerializer[] serializers = Scene.serializers;
        boolean loop = true;
        int bits = 0;
        WorldView header = null;
        int version = 0;
        List objects = null;
        JsonArray config = null;
        List links = null;
        Map properties = null;
        // Each decoded index sets bit 1 << index; Scene checks the bits of the required elements.
        while (loop) {
            // An index of -1 is the decoder's end-of-structure signal; any index outside 0..5
            // reaches the default branch and throws UnknownFieldException.
            int index_ = de.decodeElementIndex(desc);
            switch (index_) {
                case -1:
                    loop = false;
                    break;
                case 0:
                    header = (WorldView) de.decodeNullableSerializableElement(desc, 0, WorldViewSerializer.INSTANCE, header);
                    bits |= 1;
                    break;
                case 1:
                    version = de.decodeIntElement(desc, 1);
                    bits |= 2;
                    break;
                case 2:
                    objects = (List) de.decodeSerializableElement(desc, 2, serializers[2], objects);
                    bits |= 4;
                    break;
                case 3:
                    config = (JsonArray) de.decodeSerializableElement(desc, 3, JsonArraySerializer.INSTANCE, config);
                    bits |= 8;
                    break;
                case 4:
                    links = (List) de.decodeSerializableElement(desc, 4, serializers[4], links);
                    bits |= 16;
                    break;
                case 5:
                    properties = (Map) de.decodeNullableSerializableElement(desc, 5, serializers[5], properties);
                    bits |= 32;
                    break;
                default:
                    throw new UnknownFieldException(index_);
            }
        }
        de.endStructure(desc);
        // Example: input holding only objects and joints gives bits 4 | 8 = 12, with header null
        // and version 0 passed just as they were initialised.
        return new Scene(bits, header, version, objects, config, links, properties);
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        Scene value_ = (Scene) value;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder en = encoder.beginStructure(desc);
        KSerializer[] serializers = Scene.serializers;
        // Optional elements are left out when they hold their decoding default: no world, version
        // 1, no groups, no forces.
        if (en.shouldEncodeElementDefault(desc, 0) || value_.header != null) {
            // shouldEncodeElementDefault lets a format that encodes defaults write the element
            // anyway, so a null header is then written as an explicit null.
            en.encodeNullableSerializableElement(desc, 0, WorldViewSerializer.INSTANCE, value_.header);
        }
        if (en.shouldEncodeElementDefault(desc, 1) || value_.version != 1) {
            // Example: version 1 is skipped unless the format asks for defaults; version 2 is
            // always written.
            en.encodeIntElement(desc, 1, value_.version);
        }
        // Objects and joints have no default value, so both are written every time.
        en.encodeSerializableElement(desc, 2, serializers[2], value_.objects);
        en.encodeSerializableElement(desc, 3, JsonArraySerializer.INSTANCE, value_.config);
        if (en.shouldEncodeElementDefault(desc, 4) || !value_.links.equals(CollectionsKt.emptyList())) {
            // The comparison uses equals, so any empty list counts as the default and is left out,
            // not only the instance emptyList() returns.
            en.encodeSerializableElement(desc, 4, serializers[4], value_.links);
        }
        if (en.shouldEncodeElementDefault(desc, 5) || value_.properties != null) {
            en.encodeNullableSerializableElement(desc, 5, serializers[5], value_.properties);
        }
        // endStructure closes what beginStructure opened, using the same descriptor as every
        // element written in between.
        en.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        // Scene takes no type parameters, so there are no serializers to supply for them.
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
