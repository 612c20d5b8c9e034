package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Serializer for Velocity: element q holds x and element z holds y, and both are required.
 */
public final class VelocitySerializer implements n2.z_2 {
    public static final VelocitySerializer INSTANCE;
    public static final n2.S_2 descriptor;

    static {
        VelocitySerializer obj = new VelocitySerializer();
        INSTANCE = obj;
        // The serial name and the names q and z are the stored format; changing them makes older
        // data unreadable.
        n2.S_2 desc = new n2.S_2("com.physplay.physim.common.WorldSerializer.Velocity", obj, 2);
        desc.j("q", false);
        desc.j("z", false);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Two doubles in index order, q then z.
        return new KSerializer[]{n2.q_2.a, n2.q_2.a};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        n2.S_2 serialdescriptor = VelocitySerializer.descriptor;
        final m2.a_2 composite = decoder.a(serialdescriptor);
        double d = 0;
        double d1 = 0;
        int i = 0;
        boolean flag = true;
        // Reads until -1; bit 0 of i marks q and bit 1 marks z.
        while (flag) {
            int j = composite.m(serialdescriptor);
            switch (j) {
                case -1:
                    flag = false;
                    break;
                case 0:
                    d = composite.u(serialdescriptor, 0);
                    i |= 1;
                    break;
                case 1:
                    d1 = composite.u(serialdescriptor, 1);
                    i |= 2;
                    break;
                default:
                    throw new j2.e(j);
            }
        }
        composite.p(serialdescriptor);
        // The argument order here is x, y, then the mask, unlike the other deserializing
        // constructors.
        return new Velocity(d, d1, i);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return VelocitySerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Velocity polygon = (Velocity) obj;
        n2.S_2 serialdescriptor = VelocitySerializer.descriptor;
        final m2.b_2 composite = encoder.a(serialdescriptor);
        // Both values are always written, zeros included.
        composite.v(serialdescriptor, 0, polygon.x);
        composite.v(serialdescriptor, 1, polygon.y);
        composite.f();
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return n2.P_2.b;
    }

}
