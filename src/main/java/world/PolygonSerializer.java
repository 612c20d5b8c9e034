/*
 * Serializes Polygon as a structure with a required element "pts", a list of points, and an
 * optional double element "o", the offset. Decoding collects the elements, in whatever order they
 * arrive, into locals plus a bitmask; the Polygon constructor then requires the points and
 * defaults the offset. Encoding leaves out the offset when it equals 0.0, unless the format asks
 * for defaults, which matches the constructor's default.
 */
package world;

import java.util.List;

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

public final class PolygonSerializer implements GeneratedSerializer {
    public static final PolygonSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PolygonSerializer obj = new PolygonSerializer();
        INSTANCE = obj;
        // In named formats such as JSON, the serial name and the element names "pts" and "o"
        // appear in the data, so renaming them stops older data from decoding. The element count 2
        // must match the addElement calls.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.PoligonSer", obj, 2);
        desc.addElement("pts", false);
        // True marks "o" as optional, so its absence is not a missing-field error.
        desc.addElement("o", true);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Array positions follow the order of the addElement calls: the point list, then the
        // double.
        return new KSerializer[]{Polygon.serializers[0], DoubleSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor serialdescriptor = PolygonSerializer.descriptor;
        final CompositeDecoder composite = decoder.beginStructure(serialdescriptor);
        // Reuses the list serializer held in Polygon, so encoding and decoding share one instance.
        KSerializer[] ser = Polygon.serializers;
        double d = 0;
        boolean flag = true;
        int i = 0;
        Object obj = null;
        while (flag) {
            int j = composite.decodeElementIndex(serialdescriptor);
            switch (j) {
                case -1:
                    flag = false;
                    break;
                case 0:
                    // The previous value obj is passed to the decoder along with the element.
                    obj = composite.decodeSerializableElement(serialdescriptor, 0, ser[0], obj);
                    i |= 1;
                    break;
                case 1:
                    d = composite.decodeDoubleElement(serialdescriptor, 1);
                    // Bit 1 records the offset. For example, input with only pts leaves i at 1 and
                    // d at 0, so the offset is 0. Input with only o gives i of 2, so the
                    // constructor throws.
                    i |= 2;
                    break;
                default:
                    throw new UnknownFieldException(j);
            }
        }
        composite.endStructure(serialdescriptor);
        return new Polygon(i, (List) obj, d);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return PolygonSerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Polygon triangle = (Polygon) obj;
        PluginGeneratedSerialDescriptor serialdescriptor = PolygonSerializer.descriptor;
        final CompositeEncoder composite = encoder.beginStructure(serialdescriptor);
        composite.encodeSerializableElement(serialdescriptor, 0, Polygon.serializers[0], triangle.points);
        // The offset is only written when it differs from its default, unless defaults are encoded.
        if (composite.shouldEncodeElementDefault(serialdescriptor, 1) || Double.compare(triangle.offset, 0.0) != 0) {
            composite.encodeDoubleElement(serialdescriptor, 1, triangle.offset);

        }

        composite.endStructure(serialdescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

}
