/*
 * Converts RestitVal to and from kotlinx.serialization formats as a two-element structure of
 * doubles, with preForce at index 0 and energy at index 1. The static block creates the singleton
 * and the descriptor, using the serial name of a RestitVal nested in TouchForceVal. deserialize
 * gathers elements in whatever order the decoder gives them and passes a presence mask to
 * RestitVal's checking constructor. serialize writes both elements unconditionally.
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

public final class RestitValSerializer implements GeneratedSerializer {
    public RestitValSerializer() {
    }
    public static final RestitValSerializer instance;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

    @Override
    public KSerializer[] childSerializers() {
        return new KSerializer[] { DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE };
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Object deserialize(Decoder decoder) {
        double force = 0.0;
        double energy = 0.0;
        // Bit 1 stands for preForce and bit 2 for energy; an input lacking energy leaves flags at
        // 1, and the constructor rejects it.
        int flags = 0;
        boolean loop = true;

        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder composite = decoder.beginStructure(desc);
        while (loop) {
            int field = composite.decodeElementIndex(desc);
            // -1 signals the end of the structure, and any index other than 0 or 1 throws
            // UnknownFieldException.
            switch (field) {
                case -1:
                    loop = false;
                    break;
                case 1:
                    energy = composite.decodeDoubleElement(desc, 1);
                    flags |= 2;
                    break;
                case 0:
                    force = composite.decodeDoubleElement(desc, 0);
                    flags |= 1;
                    break;
                default:
                    throw new UnknownFieldException(field);
            }
        }
        composite.endStructure(desc);
        return new RestitVal(force, energy, flags);
    }

    @Override
    public void serialize(Encoder encoder, Object p2) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder composite = encoder.beginStructure(desc);
        RestitVal value = (RestitVal) p2;
        // Both values are always written, zeros included, matching the required flags in the
        // descriptor.
        composite.encodeDoubleElement(desc, 0, value.preForce);
        composite.encodeDoubleElement(desc, 1, value.energy);
        composite.endStructure(desc);
    }

    static {
        RestitValSerializer s = new RestitValSerializer();
        instance = s;
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor(
            "com.physplay.physim.phys.types.TouchForceVal.RestitVal", s, 2);
        // false makes both elements required, which agrees with the mask check in RestitVal's
        // three-argument constructor.
        desc.addElement("preForce", false);
        desc.addElement("energy", false);
        descriptor = desc;
    }
}
