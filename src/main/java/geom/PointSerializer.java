/*
 * Encodes a Point2 as a two-element structure of doubles and decodes it back. serialize writes x
 * as element 0 and y as element 1. deserialize reads elements in whatever order the decoder yields
 * them, records each in a bit mask, and passes the mask to Point2's checking constructor. The
 * descriptor built in the static block fixes the element names and count that both directions rely
 * on.
 */
package geom;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class PointSerializer implements GeneratedSerializer<Point2> {
    /**
     * One DoubleSerializer per element, in descriptor order.
     */
    public final KSerializer[] childSerializers() {
        return (KSerializer[])(new KSerializer[] {DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE});
    }

    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

    public Point2 deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        boolean done;
        double x;
        double y;
        int seen;

        x = 0.0D;
        y = 0.0D;
        done = true;
        seen = 0;

        // The loop runs while done is true; decodeElementIndex returns -1 once the input has no
        // more elements, and any index other than 0 or 1 throws UnknownFieldException.
        while(done) {
            int index = input.decodeElementIndex(desc);
            switch(index) {
                case -1:
                    done = false;
                    break;
                case 0:
                    seen |= 1;
                    x = input.decodeDoubleElement(desc, 0);
                    break;
                case 1:
                    seen |= 2;
                    y = input.decodeDoubleElement(desc, 1);
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }

        input.endStructure(desc);
        // x and y start at 0.0, but an element that was never read leaves its bit clear, so the
        // constructor throws instead of returning that default.
        return new Point2(x, y, seen);
    }

    public void serialize(Encoder encoder, Point2 value) {
        Point2 obj = value;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        output.encodeDoubleElement(desc, 0, obj.x);
        output.encodeDoubleElement(desc, 1, obj.y);
        output.endStructure(desc);
    }

    /**
     * Declared before descriptor because static initializers run in textual order, so INSTANCE is
     * already non-null when the block below passes it to the descriptor.
     */
    public static final PointSerializer INSTANCE = new PointSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("com.physplay.physim.geom.Pt", INSTANCE, 2);
        // Element 0 ("q") carries x and element 1 ("z") carries y; false marks each one as
        // required.
        serialDescriptor.addElement("q", false);
        serialDescriptor.addElement("z", false);
        descriptor = serialDescriptor;
    }
}
