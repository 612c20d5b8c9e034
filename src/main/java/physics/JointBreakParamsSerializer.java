/*
 * Encodes and decodes JointBreakParams as a two-element structure with kotlinx.serialization.
 * Element 0 is breakForce and element 1 is pullOutForce, and the descriptor, serialize and
 * childSerializers all keep that order. deserialize records each element it reads in a bit mask
 * and lets the JointBreakParams constructor reject input where either element is missing.
 */
package physics;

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

public final class JointBreakParamsSerializer implements GeneratedSerializer {
    /**
     * INSTANCE is set before the static block, so the descriptor can be given it as its
     * serializer.
     */
    public static final JointBreakParamsSerializer INSTANCE = new JointBreakParamsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The count of two must agree with the two addElement calls that follow, which fix the
        // indexes 0 and 1.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.phys.types.JointBreakParams", INSTANCE, 2);
        serialDescriptor.addElement("breakForce", false);
        serialDescriptor.addElement("pullOutForce", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        JointBreakParams params = (JointBreakParams) value;
        PluginGeneratedSerialDescriptor descriptor = JointBreakParamsSerializer.descriptor;
        // Writes breakForce and then pullOutForce at their fixed indexes between beginStructure
        // and endStructure.
        CompositeEncoder output = encoder.beginStructure(descriptor);
        output.encodeDoubleElement(descriptor, 0, params.breakForce);
        output.encodeDoubleElement(descriptor, 1, params.pullOutForce);
        output.endStructure(descriptor);
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor descriptor = JointBreakParamsSerializer.descriptor;
        CompositeDecoder input = decoder.beginStructure(descriptor);

        // The defaults stay at 0.0 only if an element never arrives, and the constructor then
        // throws through the mask instead of returning zeros.
        double breakForce = 0.0D;
        double pullOutForce = 0.0D;
        // bit mask of the fields that were read
        int seen = 0;
        // Elements can arrive in any order. Reading stops only at index -1, the end of the
        // structure.
        boolean reading = true;

        while (reading) {
            int index = input.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    reading = false;
                    break;
                case 0:
                    breakForce = input.decodeDoubleElement(descriptor, 0);
                    // Setting a bit again for a repeated element changes nothing, but the later
                    // value replaces the earlier one.
                    seen |= 1;
                    break;
                case 1:
                    pullOutForce = input.decodeDoubleElement(descriptor, 1);
                    seen |= 2;
                    break;
                default:
                    // An index outside 0 and 1 belongs to no element declared here, so decoding
                    // stops with an exception.
                    throw new UnknownFieldException(index);
            }
        }

        input.endStructure(descriptor);
        // For example, with both elements read, seen = 3 and the object is built; with only
        // pullOutForce read, seen = 2 and the constructor throws.
        return new JointBreakParams(breakForce, pullOutForce, seen);
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Both elements are doubles, listed in index order.
        return new KSerializer[]{DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE};
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
