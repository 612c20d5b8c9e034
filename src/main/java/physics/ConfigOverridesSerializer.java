/*
 * Converts ConfigOverrides to and from kotlinx.serialization formats as a structure of seven
 * optional double coefficients. The static block creates the singleton and a descriptor whose
 * seven elements are all marked optional. deserialize collects whichever indices the decoder
 * reports, sets one mask bit per index, and passes the mask to the ConfigOverrides constructor.
 * serialize goes through the coefficients in index order and skips each one left at 1.0 unless the
 * format asks for defaults.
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

public final class ConfigOverridesSerializer implements GeneratedSerializer {
    public ConfigOverridesSerializer() {
    }
    public static final ConfigOverridesSerializer instance;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }

    @Override
    public KSerializer[] childSerializers() {
        // There is one DoubleSerializer per element, in the same order as the seven addElement
        // calls in the static block.
        DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
        return new KSerializer[] { doubleSerializer, doubleSerializer, doubleSerializer, doubleSerializer,
                doubleSerializer, doubleSerializer, doubleSerializer };
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Object deserialize(Decoder decoder) {
        double vibrCount = 0.0;
        double angleFric = 0.0;
        double linearFric = 0.0;
        double dampingLinear = 0.0;
        double frictionScale = 0.0;
        double frictionLinear = 0.0;
        double dampingScale = 0.0;
        // Bit n (1 << n) records that element n was read, so index 0 sets 0x1 and index 6 sets
        // 0x40; an input holding only elements 0 and 5 ends with 0x21.
        int bitmask = 0;
        boolean active = true;
        PluginGeneratedSerialDescriptor desc = descriptor;
        // beginStructure must come before any element is decoded and endStructure after the last
        // one, both with the same descriptor.
        CompositeDecoder dec = decoder.beginStructure(desc);
        while (active) {
            // -1 ends the loop. Indices may arrive in any order, and a repeated index overwrites
            // the earlier value while its bit stays set.
            int idx = dec.decodeElementIndex(desc);
            switch (idx) {
                case -1:
                    active = false;
                    break;
                case 5:
                    linearFric = dec.decodeDoubleElement(desc, 5);
                    bitmask |= 0x20;
                    break;
                case 3:
                    dampingLinear = dec.decodeDoubleElement(desc, 3);
                    bitmask |= 8;
                    break;
                case 4:
                    frictionScale = dec.decodeDoubleElement(desc, 4);
                    bitmask |= 0x10;
                    break;
                case 2:
                    frictionLinear = dec.decodeDoubleElement(desc, 2);
                    bitmask |= 4;
                    break;
                case 6:
                    dampingScale = dec.decodeDoubleElement(desc, 6);
                    bitmask |= 0x40;
                    break;
                case 0:
                    vibrCount = dec.decodeDoubleElement(desc, 0);
                    bitmask |= 1;
                    break;
                case 1:
                    angleFric = dec.decodeDoubleElement(desc, 1);
                    bitmask |= 2;
                    break;
                default:
                    // Any index other than -1 or 0 through 6 aborts decoding.
                    throw new UnknownFieldException(idx);
            }
        }
        dec.endStructure(desc);
        // The values go in element index order 0 to 6 after the mask, so linearFric carries
        // element 5 and frictionLinear carries element 2.
        return new ConfigOverrides(bitmask, vibrCount, angleFric, frictionLinear, dampingLinear, frictionScale, linearFric, dampingScale);
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder enc = encoder.beginStructure(desc);
        // The cast throws ClassCastException for any value that is not a ConfigOverrides.
        ConfigOverrides cfg = (ConfigOverrides) value;

        // Each coefficient is written only when enc.shouldEncodeElementDefault() is true or when it
        // differs from 1.0. Skipping 1.0 loses nothing because decoding fills absent fields with 1.0.
        var shouldTouchVibrCount = false;
        // The comparison is exact: 1.0000001 is written, and NaN also compares unequal to 1.0, so
        // it is written too.
        if (enc.shouldEncodeElementDefault(desc, 0) || cfg.vibrCountForFreezeChangeCoef != 1.0)
            shouldTouchVibrCount = true;
        if (shouldTouchVibrCount)
            enc.encodeDoubleElement(desc, 0, cfg.vibrCountForFreezeChangeCoef);

        var shouldTouchAngleFric = false;
        if (enc.shouldEncodeElementDefault(desc, 1) ||
                cfg.vibrAngFricChangeCoef != 1.0)
            shouldTouchAngleFric = true;
        if (shouldTouchAngleFric)
            enc.encodeDoubleElement(desc, 1, cfg.vibrAngFricChangeCoef);

        var shouldTouchThreadRotFric = false;
        if (enc.shouldEncodeElementDefault(desc, 2) ||
                cfg.threadRotFricChangeCoef != 1.0)
            shouldTouchThreadRotFric = true;
        if (shouldTouchThreadRotFric)
            enc.encodeDoubleElement(desc, 2, cfg.threadRotFricChangeCoef);

        var shouldTouchThreadRotFricGroupOnly = false;
        if (enc.shouldEncodeElementDefault(desc, 3) ||
                cfg.threadRotFricChangeGroupOnlyCoef != 1.0)
            shouldTouchThreadRotFricGroupOnly = true;
        if (shouldTouchThreadRotFricGroupOnly)
            enc.encodeDoubleElement(desc, 3, cfg.threadRotFricChangeGroupOnlyCoef);

        var shouldTouchVibrFriction = false;
        if (enc.shouldEncodeElementDefault(desc, 4) ||
                cfg.vibrFrictionChangeCoef != 1.0)
            shouldTouchVibrFriction = true;
        if (shouldTouchVibrFriction)
            enc.encodeDoubleElement(desc, 4, cfg.vibrFrictionChangeCoef);

        var shouldTouchReduceDistForceAppendAbs = false;
        if (enc.shouldEncodeElementDefault(desc, 5) ||
                cfg.reduceDistForceAppendAbsChangeCoef != 1.0)
            shouldTouchReduceDistForceAppendAbs = true;
        if (shouldTouchReduceDistForceAppendAbs)
            enc.encodeDoubleElement(desc, 5, cfg.reduceDistForceAppendAbsChangeCoef);

        // Example: if defaults are not requested and only gravityChangeCoef is 0.5, this block is
        // the only one that writes, and decoding that output yields mask 0x40.
        var shouldTouchGravityChange = false;
        if (enc.shouldEncodeElementDefault(desc, 6) ||
                cfg.gravityChangeCoef != 1.0)
            shouldTouchGravityChange = true;
        if (shouldTouchGravityChange)
            enc.encodeDoubleElement(desc, 6, cfg.gravityChangeCoef);

        // The structure is closed even when no element was written, which produces an empty
        // structure.
        enc.endStructure(desc);
    }
    static {
        ConfigOverridesSerializer s = new ConfigOverridesSerializer();
        instance = s;
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor(
            "com.physplay.physim.phys.types.ConfigOverrides", s, 7);
        // true marks each element optional, which is why the encoder may leave elements out and
        // consults shouldEncodeElementDefault for each index.
        desc.addElement("vibrCountForFreezeChangeCoef", true);
        desc.addElement("vibrAngFricChangeCoef", true);
        desc.addElement("threadRotFricChangeCoef", true);
        desc.addElement("threadRotFricChangeGroupOnlyCoef", true);
        desc.addElement("vibrFrictionChangeCoef", true);
        desc.addElement("reduceDistForceAppendAbsChangeCoef", true);
        desc.addElement("gravityChangeCoef", true);
        descriptor = desc;
    }
}
