/*
 * Converts WorldView to and from kotlinx.serialization formats as three required double elements:
 * width, x0 and y0 at indexes 0 to 2, under the keys r, k and m. Decoding accepts them in any
 * order and records each one in a bitmask that WorldView's constructor checks. Encoding writes all
 * three in index order.
 */
package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;

public final class WorldViewSerializer implements GeneratedSerializer {
    public static final WorldViewSerializer INSTANCE = new WorldViewSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        WorldViewSerializer worldViewSerializer = INSTANCE;
        // The serial name and keys are what encoded data carries, so changing them stops
        // previously encoded views from matching.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldView", worldViewSerializer, 3);
        pluginGeneratedSerialDescriptor.addElement("r", false);
        pluginGeneratedSerialDescriptor.addElement("k", false);
        pluginGeneratedSerialDescriptor.addElement("m", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
        return new KSerializer[]{doubleSerializer, doubleSerializer, doubleSerializer};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        int seen = 0;
        // Values start at 0.0, but only seen decides presence, so an explicit 0.0 is accepted and
        // a missing element is rejected by the constructor.
        double width = 0.0d;
        double x0 = 0.0d;
        double y0 = 0.0d;
        boolean running = true;
        while (running) {
            int index = composite.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                running = false;
            } else if (index == 0) {
                width = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 0);
                seen |= 1;
            } else if (index == 1) {
                x0 = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 1);
                seen |= 2;
            } else if (index != 2) {
                throw new UnknownFieldException(index);
            } else {
                y0 = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 2);
                seen |= 4;
            }
        }
        composite.endStructure(pluginGeneratedSerialDescriptor);
        return new WorldView(seen, width, x0, y0);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        WorldView worldView = (WorldView) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder composite = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 0, worldView.width);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 1, worldView.x0);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 2, worldView.y0);
        composite.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
