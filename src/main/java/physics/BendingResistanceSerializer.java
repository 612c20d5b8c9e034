/*
 * Converts BendingResistance to and from kotlinx.serialization formats as a structure of two
 * double elements. The static block builds the single instance and its two-element descriptor.
 * deserialize loops over the element indices the decoder reports and records each field it sees in
 * a bit mask, which the BendingResistance constructor then checks. serialize writes both elements
 * in index order.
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

public final class BendingResistanceSerializer implements GeneratedSerializer {
    public BendingResistanceSerializer() {
    }
    public static final BendingResistanceSerializer instance;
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
        double bendCoef = 0.0;
        double bendFade = 0.0;
        // Bit 1 stands for index 0 and bit 2 for index 1; only a final value of 3 lets the
        // constructor succeed.
        int mask = 0;
        boolean keep = true;

        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder dec = decoder.beginStructure(desc);
        // The decoder may report indices in any order, and -1 means the structure is finished; any
        // other index outside 0 and 1 throws UnknownFieldException.
        while (keep) {
            int idx = dec.decodeElementIndex(desc);
            switch (idx) {
                case -1:
                    keep = false;
                    break;
                // A field seen twice overwrites the earlier value, and its mask bit simply stays
                // set.
                case 1:
                    bendFade = dec.decodeDoubleElement(desc, 1);
                    mask |= 2;
                    break;
                case 0:
                    bendCoef = dec.decodeDoubleElement(desc, 0);
                    mask |= 1;
                    break;
                default:
                    throw new UnknownFieldException(idx);
            }
        }
        dec.endStructure(desc);
        return new BendingResistance(bendCoef, bendFade, mask);
    }

    @Override
    public void serialize(Encoder encoder, Object p2) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder enc = encoder.beginStructure(desc);
        BendingResistance value = (BendingResistance) p2;
        enc.encodeDoubleElement(desc, 0, value.forceMomCoef);
        enc.encodeDoubleElement(desc, 1, value.forceMomFadeOutCoef);
        enc.endStructure(desc);
    }

    static {
        BendingResistanceSerializer s = new BendingResistanceSerializer();
        instance = s;
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor(
            "com.physplay.physim.phys.types.BendingResistance", s, 2);
        // false marks each element as required, which agrees with the mask check in the
        // BendingResistance constructor.
        desc.addElement("forceMomCoef", false);
        desc.addElement("forceMomFadeOutCoef", false);
        descriptor = desc;
    }
}
