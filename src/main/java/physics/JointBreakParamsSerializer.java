package physics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes JointBreakParams as two doubles at fixed field indices and reads them back. Both fields
 * are required when reading.
 */
public final class JointBreakParamsSerializer implements n2.z_2 {
    public static final JointBreakParamsSerializer INSTANCE = new JointBreakParamsSerializer();
    public static final n2.S_2 descriptor;

    static {
        n2.S_2 serialDescriptor = new n2.S_2("com.physplay.physim.phys.types.JointBreakParams", INSTANCE, 2);
        serialDescriptor.j("breakForce", false);
        // The order of these declarations fixes indices 0 and 1, which serialize and deserialize
        // rely on. Reordering them changes the encoded layout.
        serialDescriptor.j("pullOutForce", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        JointBreakParams params = (JointBreakParams) value;
        n2.S_2 descriptor = JointBreakParamsSerializer.descriptor;
        m2.b_2 output = encoder.a(descriptor);
        output.v(descriptor, 0, params.breakForce);
        output.v(descriptor, 1, params.pullOutForce);
        output.f();
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        n2.S_2 descriptor = JointBreakParamsSerializer.descriptor;
        m2.a_2 input = decoder.a(descriptor);

        double breakForce = 0.0D;
        double pullOutForce = 0.0D;
        // bit mask of the fields that were read
        int seen = 0;
        boolean reading = true;

        while (reading) {
            // Fields may arrive in any order. An index of -1 ends the object, and an unknown index
            // throws.
            int index = input.m(descriptor);
            switch (index) {
                case -1:
                    reading = false;
                    break;
                case 0:
                    breakForce = input.u(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    pullOutForce = input.u(descriptor, 1);
                    seen |= 2;
                    break;
                default:
                    throw new j2.e(index);
            }
        }

        input.p(descriptor);
        // Construction fails unless both fields were seen.
        return new JointBreakParams(breakForce, pullOutForce, seen);
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{n2.q_2.a, n2.q_2.a};
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return n2.P_2.b;
    }
}
