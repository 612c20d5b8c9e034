package physics;

import j2.UnknownFieldException;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import m2.CompositeDecoder;
import m2.CompositeEncoder;
import n2.DoubleSerializer;
import n2.GeneratedSerializer;
import n2.P_2;
import n2.PluginGeneratedSerialDescriptor;

/**
 * Encodes BendingResistance as two doubles, with index 0 for forceMomCoef and index 1 for
 * forceMomFadeOutCoef.
 */
public final class BendingResistanceSerializer implements GeneratedSerializer {
    public BendingResistanceSerializer() {
    }
    public static final BendingResistanceSerializer instance;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return P_2.b;
    }

    @Override
    public KSerializer[] childSerializers() {
        return new KSerializer[] { DoubleSerializer.a, DoubleSerializer.a };
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Object deserialize(Decoder decoder) {
        double bendCoef = 0.0;
        double bendFade = 0.0;
        int mask = 0;
        boolean keep = true;

        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder dec = decoder.a(desc);
        // Reading stops on -1, and any index besides 0 and 1 throws. Bit 1 marks forceMomCoef and
        // bit 2 marks forceMomFadeOutCoef.
        while (keep) {
            int idx = dec.m(desc);
            switch (idx) {
                case -1:
                    keep = false;
                    break;
                case 1:
                    bendFade = dec.u(desc, 1);
                    mask |= 2;
                    break;
                case 0:
                    bendCoef = dec.u(desc, 0);
                    mask |= 1;
                    break;
                default:
                    throw new UnknownFieldException(idx);
            }
        }
        dec.p(desc);
        // A mask other than 3 means a field was missing, and the constructor refuses it.
        return new BendingResistance(bendCoef, bendFade, mask);
    }

    @Override
    public void serialize(Encoder encoder, Object p2) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder enc = encoder.a(desc);
        BendingResistance value = (BendingResistance) p2;
        enc.v(desc, 0, value.forceMomCoef);
        enc.v(desc, 1, value.forceMomFadeOutCoef);
        enc.f();
    }

    static {
        BendingResistanceSerializer s = new BendingResistanceSerializer();
        instance = s;
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor(
            "com.physplay.physim.phys.types.BendingResistance", s, 2);
        // The order of these calls fixes the indices that the switch and serialize rely on.
        desc.j("forceMomCoef", false);
        desc.j("forceMomFadeOutCoef", false);
        descriptor = desc;
    }
}
