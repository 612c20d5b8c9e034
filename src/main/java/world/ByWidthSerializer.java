/*
 * A kotlinx.serialization serializer for ByWidth. It encodes a structure named "byWidth" with one
 * required double element, "zWidth", which carries the width. Decoding records which elements it
 * saw in a bitmask and passes it to ByWidth's deserializing constructor, which raises the
 * missing-field error when the width was absent.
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

public final class ByWidthSerializer implements GeneratedSerializer {
    public static final ByWidthSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        ByWidthSerializer obj = new ByWidthSerializer();
        INSTANCE = obj;
        // The serial name and the element name "zWidth", not the field name, are what named
        // formats write. The count 1 must match the number of addElement calls.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("byWidth", obj, 1);
        // False marks the element as not optional, so a decode without it fails.
        desc.addElement("zWidth", false);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Array positions match element indices, so index 0 is decoded as a double.
        return new KSerializer[]{DoubleSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor serialdescriptor = ByWidthSerializer.descriptor;
        final CompositeDecoder composite = decoder.beginStructure(serialdescriptor);
        double d = 0;
        boolean flag = true;
        int i = 0;
        // Reads element indices until -1 (CompositeDecoder.DECODE_DONE). For example, input
        // carrying zWidth 2.5 yields index 0, so d is 2.5 and i is 1, then -1, giving ByWidth(1,
        // 2.5). Empty input leaves i at 0, so the constructor throws.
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
                default:
                    // Any index other than 0 is outside the descriptor and stops decoding.
                    throw new UnknownFieldException(j);
            }
        }
        composite.endStructure(serialdescriptor);
        return new ByWidth(i, d);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return ByWidthSerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        ByWidth polygon = (ByWidth) obj;
        PluginGeneratedSerialDescriptor serialdescriptor = ByWidthSerializer.descriptor;
        final CompositeEncoder composite = encoder.beginStructure(serialdescriptor);
        // The width is written every time, because it has no default.
        composite.encodeDoubleElement(serialdescriptor, 0, polygon.width);
        composite.endStructure(serialdescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

}
