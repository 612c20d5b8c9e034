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
 * Encodes the seven ConfigOverrides coefficients as doubles at indices 0 to 6, in field
 * declaration order.
 */
public final class ConfigOverridesSerializer implements GeneratedSerializer {
    public ConfigOverridesSerializer() {
    }
    public static final ConfigOverridesSerializer instance;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return P_2.b;
    }

    @Override
    public KSerializer[] childSerializers() {
        DoubleSerializer doubleSerializer = DoubleSerializer.a;
        return new KSerializer[] { doubleSerializer, doubleSerializer, doubleSerializer, doubleSerializer,
                doubleSerializer, doubleSerializer, doubleSerializer };
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Object deserialize(Decoder decoder) {
        // The local names do not match the fields. What counts is the index each one is read from,
        // and the constructor call passes them in index order 0 to 6.
        double vibrCount = 0.0;
        double angleFric = 0.0;
        double linearFric = 0.0;
        double dampingLinear = 0.0;
        double frictionScale = 0.0;
        double frictionLinear = 0.0;
        double dampingScale = 0.0;
        int bitmask = 0;
        boolean active = true;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder dec = decoder.a(desc);
        while (active) {
            int idx = dec.m(desc);
            // Index i sets bit 1 << i. For example, only indices 0 and 5 present gives bitmask
            // 0x21 = 33. -1 ends the loop and unknown indices throw.
            switch (idx) {
                case -1:
                    active = false;
                    break;
                case 5:
                    linearFric = dec.u(desc, 5);
                    bitmask |= 0x20;
                    break;
                case 3:
                    dampingLinear = dec.u(desc, 3);
                    bitmask |= 8;
                    break;
                case 4:
                    frictionScale = dec.u(desc, 4);
                    bitmask |= 0x10;
                    break;
                case 2:
                    frictionLinear = dec.u(desc, 2);
                    bitmask |= 4;
                    break;
                case 6:
                    dampingScale = dec.u(desc, 6);
                    bitmask |= 0x40;
                    break;
                case 0:
                    vibrCount = dec.u(desc, 0);
                    bitmask |= 1;
                    break;
                case 1:
                    angleFric = dec.u(desc, 1);
                    bitmask |= 2;
                    break;
                default:
                    throw new UnknownFieldException(idx);
            }
        }
        dec.p(desc);
        return new ConfigOverrides(bitmask, vibrCount, angleFric, frictionLinear, dampingLinear, frictionScale, linearFric, dampingScale);
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder enc = encoder.a(desc);
        ConfigOverrides cfg = (ConfigOverrides) value;

        // Each coefficient is written only when enc.y() is true or when it differs from 1.0.
        // Skipping 1.0 loses nothing because decoding fills absent fields with 1.0.
        var shouldTouchVibrCount = false;
        if (enc.y() || cfg.vibrCountForFreezeChangeCoef != 1.0)
            shouldTouchVibrCount = true;
        if (shouldTouchVibrCount)
            enc.v(desc, 0, cfg.vibrCountForFreezeChangeCoef);

        var shouldTouchAngleFric = false;
        if (enc.y() ||
                cfg.vibrAngFricChangeCoef != 1.0)
            shouldTouchAngleFric = true;
        if (shouldTouchAngleFric)
            enc.v(desc, 1, cfg.vibrAngFricChangeCoef);

        var shouldTouchThreadRotFric = false;
        if (enc.y() ||
                cfg.threadRotFricChangeCoef != 1.0)
            shouldTouchThreadRotFric = true;
        if (shouldTouchThreadRotFric)
            enc.v(desc, 2, cfg.threadRotFricChangeCoef);

        var shouldTouchThreadRotFricGroupOnly = false;
        if (enc.y() ||
                cfg.threadRotFricChangeGroupOnlyCoef != 1.0)
            shouldTouchThreadRotFricGroupOnly = true;
        if (shouldTouchThreadRotFricGroupOnly)
            enc.v(desc, 3, cfg.threadRotFricChangeGroupOnlyCoef);

        var shouldTouchVibrFriction = false;
        if (enc.y() ||
                cfg.vibrFrictionChangeCoef != 1.0)
            shouldTouchVibrFriction = true;
        if (shouldTouchVibrFriction)
            enc.v(desc, 4, cfg.vibrFrictionChangeCoef);

        var shouldTouchReduceDistForceAppendAbs = false;
        if (enc.y() ||
                cfg.reduceDistForceAppendAbsChangeCoef != 1.0)
            shouldTouchReduceDistForceAppendAbs = true;
        if (shouldTouchReduceDistForceAppendAbs)
            enc.v(desc, 5, cfg.reduceDistForceAppendAbsChangeCoef);

        var shouldTouchGravityChange = false;
        if (enc.y() ||
                cfg.gravityChangeCoef != 1.0)
            shouldTouchGravityChange = true;
        if (shouldTouchGravityChange)
            enc.v(desc, 6, cfg.gravityChangeCoef);

        enc.f();
    }
    static {
        ConfigOverridesSerializer s = new ConfigOverridesSerializer();
        instance = s;
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor(
            "com.physplay.physim.phys.types.ConfigOverrides", s, 7);
        // Every element is registered with true. Its position here must match the index used in
        // both the switch and the writes.
        desc.j("vibrCountForFreezeChangeCoef", true);
        desc.j("vibrAngFricChangeCoef", true);
        desc.j("threadRotFricChangeCoef", true);
        desc.j("threadRotFricChangeGroupOnlyCoef", true);
        desc.j("vibrFrictionChangeCoef", true);
        desc.j("reduceDistForceAppendAbsChangeCoef", true);
        desc.j("gravityChangeCoef", true);
        descriptor = desc;
    }
}
