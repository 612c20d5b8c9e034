/*
 * Serializes Velocity as a structure with two required double elements: "q" holds x and "z" holds
 * y. Decoding gathers the values, in whatever order they arrive, together with a bitmask, and the
 * three-argument Velocity constructor rejects input missing either value. Encoding always writes
 * both values.
 */
package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;

public final class VelocitySerializer implements GeneratedSerializer {
    public static final VelocitySerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        VelocitySerializer obj = new VelocitySerializer();
        INSTANCE = obj;
        // In named formats the element names "q" and "z", not x and y, appear in the data, and
        // their index order fixes which value is which.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.Velocity", obj, 2);
        desc.addElement("q", false);
        desc.addElement("z", false);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor serialdescriptor = VelocitySerializer.descriptor;
        final CompositeDecoder composite = decoder.beginStructure(serialdescriptor);
        double d = 0;
        double d1 = 0;
        int i = 0;
        boolean flag = true;
        // Reads until -1 (DECODE_DONE), setting bit 0 for q and bit 1 for z. For example, input
        // with q 1.0 and z 2.0 gives i of 3 and Velocity(1.0, 2.0). Input with only z gives i of
        // 2, so the constructor throws.
        while (flag) {
            int j = composite.decodeElementIndex(serialdescriptor);
            switch (j) {
                case -1:
                    flag = false;
                    break;
                case 0:
                    d = composite.decodeDoubleElement(serialdescriptor, 0);
                    i |= 1;
                    break;
                case 1:
                    d1 = composite.decodeDoubleElement(serialdescriptor, 1);
                    i |= 2;
                    break;
                default:
                    throw new UnknownFieldException(j);
            }
        }
        composite.endStructure(serialdescriptor);
        // The bitmask goes last, which selects the deserializing constructor rather than the
        // two-argument one.
        return new Velocity(d, d1, i);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return VelocitySerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Velocity polygon = (Velocity) obj;
        PluginGeneratedSerialDescriptor serialdescriptor = VelocitySerializer.descriptor;
        final CompositeEncoder composite = encoder.beginStructure(serialdescriptor);
        // Both elements are written unconditionally, in index order.
        composite.encodeDoubleElement(serialdescriptor, 0, polygon.x);
        composite.encodeDoubleElement(serialdescriptor, 1, polygon.y);
        composite.endStructure(serialdescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

}
