package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Serializer for ByWidth, whose only element, zWidth, holds width.
 */
public final class ByWidthSerializer implements n2.z_2 {
    public static final ByWidthSerializer INSTANCE;
    public static final n2.S_2 descriptor;

    static {
        ByWidthSerializer obj = new ByWidthSerializer();
        INSTANCE = obj;
        // The names byWidth and zWidth are the stored format and must stay unchanged for existing
        // data to load.
        n2.S_2 desc = new n2.S_2("byWidth", obj, 1);
        desc.j("zWidth", false);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{n2.q_2.a};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        n2.S_2 serialdescriptor = ByWidthSerializer.descriptor;
        final m2.a_2 composite = decoder.a(serialdescriptor);
        double d = 0;
        boolean flag = true;
        int i = 0;
        // Reads until -1; bit 0 of i is set once zWidth has been read.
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
                default:
                    // Any index other than 0 is rejected.
                    throw new j2.e(j);
            }
        }
        composite.p(serialdescriptor);
        // ByWidth fails when bit 0 is missing, so input without zWidth cannot load.
        return new ByWidth(i, d);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return ByWidthSerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        ByWidth polygon = (ByWidth) obj;
        n2.S_2 serialdescriptor = ByWidthSerializer.descriptor;
        final m2.b_2 composite = encoder.a(serialdescriptor);
        // width is always written, even when it is 0.
        composite.v(serialdescriptor, 0, polygon.width);
        composite.f();
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return n2.P_2.b;
    }

}
