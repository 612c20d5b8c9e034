package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Serializer for Sphere, which has no elements, so its descriptor declares 0.
 */
public final class SphereSerializer implements n2.z_2 {
    public static final SphereSerializer INSTANCE;
    public static final n2.S_2 descriptor;

    static {
        SphereSerializer obj = new SphereSerializer();
        INSTANCE = obj;
        n2.S_2 desc = new n2.S_2("sphere", obj, 0);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[0];
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        n2.S_2 serialdescriptor = SphereSerializer.descriptor;
        final m2.a_2 composite = decoder.a(serialdescriptor);
        // The first index read must be -1; any element at all is rejected.
        int i = composite.m(serialdescriptor);
        if (i != -1) {
            throw new j2.e(i);
        }

        composite.p(serialdescriptor);
        // Nothing is read into the result, so every decode gives a fresh Sphere.
        return new Sphere();
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return SphereSerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Sphere polygon = (Sphere) obj;
        final m2.b_2 composite = encoder.a(SphereSerializer.descriptor);
        SphereCompanion companion = Sphere.Companion;
        // Nothing is written between opening and closing the structure.
        composite.f();
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return n2.P_2.b;
    }

}
