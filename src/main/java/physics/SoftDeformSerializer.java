/*
 * Converts SoftDeform to and from kotlinx.serialization formats as three optional double elements:
 * angle, depth1 and depth2 at indices 0 to 2. deserialize reads them in any order until the
 * decoder reports the end, then fills a new SoftDeform, using 0 for any element not read.
 * serialize writes an element only when it is not 0 or the format asks for defaults. A SoftDeform
 * of all zeros can therefore encode as an empty structure and decode back to all zeros.
 */
package physics;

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

public final class SoftDeformSerializer implements GeneratedSerializer {
    /**
     * Assigned before the static block runs, since the descriptor is built with it.
     */
    public static final SoftDeformSerializer instance = new SoftDeformSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // Three elements; the count must match the addElement calls and the decode branches.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.phys.types.SoftDeform", instance, 3);
        // Marked optional, so input may leave out any of them.
        pluginGeneratedSerialDescriptor.addElement("angle", true);
        pluginGeneratedSerialDescriptor.addElement("depth1", true);
        pluginGeneratedSerialDescriptor.addElement("depth2", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // One DoubleSerializer per element, in index order.
        DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
        return new KSerializer[]{doubleSerializer, doubleSerializer, doubleSerializer};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean decoding = true;
        // Bit i is set when element i is read, so input with only depth1 gives mask 2.
        int mask = 0;
        double angle = 0.0d;
        double depth1 = 0.0d;
        double depth2 = 0.0d;
        while (decoding) {
            int decodeElementIndex = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            // -1 means the structure is exhausted; an index above 2 or below -1 throws
            // UnknownFieldException.
            if (decodeElementIndex == -1) {
                decoding = false;
            } else if (decodeElementIndex == 0) {
                angle = beginStructure.decodeDoubleElement(pluginGeneratedSerialDescriptor, 0);
                mask |= 1;
            } else if (decodeElementIndex == 1) {
                depth1 = beginStructure.decodeDoubleElement(pluginGeneratedSerialDescriptor, 1);
                mask |= 2;
            } else {
                if (decodeElementIndex != 2) {
                    throw new UnknownFieldException(decodeElementIndex);
                }
                depth2 = beginStructure.decodeDoubleElement(pluginGeneratedSerialDescriptor, 2);
                mask |= 4;
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        SoftDeform softDeform = new SoftDeform();
        // Input holding only depth1 = 2 gives mask 2, which leaves bits 1 and 4 clear, so the
        // result is angle 0, depth1 2 and depth2 0.
        if ((mask & 1) == 0) {
            softDeform.angle = 0.0d;
        } else {
            softDeform.angle = angle;
        }
        if ((mask & 2) == 0) {
            softDeform.depth1 = 0.0d;
        } else {
            softDeform.depth1 = depth1;
        }
        if ((mask & 4) == 0) {
            softDeform.depth2 = 0.0d;
        } else {
            softDeform.depth2 = depth2;
        }
        return softDeform;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        SoftDeform softDeform = (SoftDeform) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // Double.compare counts -0.0 and NaN as differing from 0.0, so they are written, while an
        // exact 0.0 is skipped unless defaults are wanted.
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || Double.compare(softDeform.angle, 0.0d) != 0) {
            beginStructure.encodeDoubleElement(pluginGeneratedSerialDescriptor, 0, softDeform.angle);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || Double.compare(softDeform.depth1, 0.0d) != 0) {
            beginStructure.encodeDoubleElement(pluginGeneratedSerialDescriptor, 1, softDeform.depth1);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 2) || Double.compare(softDeform.depth2, 0.0d) != 0) {
            beginStructure.encodeDoubleElement(pluginGeneratedSerialDescriptor, 2, softDeform.depth2);
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        // SoftDeform has no type parameters.
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
