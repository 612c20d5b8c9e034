/*
 * Serializer for Sphere, described as a structure named "sphere" with no elements. Encoding opens
 * and closes an empty structure. Decoding accepts only an empty structure and returns a new Sphere
 * each time.
 */
package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;

public final class SphereSerializer implements GeneratedSerializer {
    public static final SphereSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        SphereSerializer obj = new SphereSerializer();
        INSTANCE = obj;
        // The element count is 0, so no addElement calls follow, and childSerializers returns an
        // empty array to match.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("sphere", obj, 0);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[0];
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor serialdescriptor = SphereSerializer.descriptor;
        final CompositeDecoder composite = decoder.beginStructure(serialdescriptor);
        // One read of the element index is enough. With no elements declared, any index other than
        // -1 (DECODE_DONE) is unknown; for example, an index of 0 throws UnknownFieldException.
        int i = composite.decodeElementIndex(serialdescriptor);
        if (i != -1) {
            throw new UnknownFieldException(i);
        }

        composite.endStructure(serialdescriptor);
        return new Sphere();
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return SphereSerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Sphere polygon = (Sphere) obj;
        final CompositeEncoder composite = encoder.beginStructure(SphereSerializer.descriptor);
        SphereCompanion companion = Sphere.Companion;
        // Nothing is written between beginning and ending the structure, because Sphere has no
        // fields.
        composite.endStructure(SphereSerializer.descriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

}
