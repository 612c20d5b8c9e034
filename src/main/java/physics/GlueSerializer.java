package physics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes a Glue as two doubles at fixed field indices and reads it back. Both fields are required
 * when reading.
 */
public final class GlueSerializer implements n2.z_2 {
    public static final GlueSerializer INSTANCE = new GlueSerializer();
    public static final n2.S_2 descriptor;

    static {
        n2.S_2 serialDescriptor = new n2.S_2("com.physplay.physim.phys.types.Glue", INSTANCE, 2);
        serialDescriptor.j("force", false);
        // The order of these declarations fixes indices 0 and 1, which serialize and deserialize
        // rely on. Reordering them changes the encoded layout.
        serialDescriptor.j("44Dxp", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        Glue glue = (Glue) value;
        n2.S_2 descriptor = GlueSerializer.descriptor;
        m2.b_2 output = encoder.a(descriptor);
        output.v(descriptor, 0, glue.force);
        output.v(descriptor, 1, glue.springCoef);
        output.f();
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        n2.S_2 descriptor = GlueSerializer.descriptor;
        m2.a_2 input = decoder.a(descriptor);

        double force = 0.0D;
        double springCoef = 0.0D;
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
                    force = input.u(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    springCoef = input.u(descriptor, 1);
                    seen |= 2;
                    break;
                default:
                    throw new j2.e(index);
            }
        }

        input.p(descriptor);
        // Glue construction fails if either bit of seen is missing.
        return new Glue(force, springCoef, seen);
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
