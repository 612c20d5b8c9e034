package world;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Serializer for Polygon with element 0 pts, the point list, and element 1 o, the offset.
 */
public final class PolygonSerializer implements n2.z_2 {
    public static final PolygonSerializer INSTANCE;
    public static final n2.S_2 descriptor;

    static {
        PolygonSerializer obj = new PolygonSerializer();
        INSTANCE = obj;
        // The serial name and element names form the stored format, so renaming either makes
        // existing data unreadable.
        n2.S_2 desc = new n2.S_2("com.physplay.physim.common.WorldSerializer.PoligonSer", obj, 2);
        desc.j("pts", false);
        // pts is declared with false and o with true, matching Polygon, where only o may be
        // absent.
        desc.j("o", true);

        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // The order follows element indices: the point list first, then the double.
        return new KSerializer[]{Polygon.serializers[0], n2.q_2.a};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        n2.S_2 serialdescriptor = PolygonSerializer.descriptor;
        final m2.a_2 composite = decoder.a(serialdescriptor);
        KSerializer[] ser = Polygon.serializers;
        double d = 0;
        boolean flag = true;
        int i = 0;
        Object obj = null;
        // Elements may come in any order until -1; i records each index seen as a bit.
        while (flag) {
            int j = composite.m(serialdescriptor);
            switch (j) {
                case -1:
                    flag = false;
                    break;
                case 0:
                    obj = composite.w(serialdescriptor, 0, ser[0], obj);
                    i |= 1;
                    break;
                case 1:
                    d = composite.u(serialdescriptor, 1);
                    i |= 2;
                    break;
                default:
                    // Any index other than 0 or 1 is rejected.
                    throw new j2.e(j);
            }
        }
        composite.p(serialdescriptor);
        // Polygon fails when bit 0 is missing; if o was absent, d stays 0.
        return new Polygon(i, (List) obj, d);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return PolygonSerializer.descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Polygon triangle = (Polygon) obj;
        n2.S_2 serialdescriptor = PolygonSerializer.descriptor;
        final m2.b_2 composite = encoder.a(serialdescriptor);
        composite.i(serialdescriptor, 0, Polygon.serializers[0], triangle.points);
        // The offset is only written when it differs from its default, unless defaults are encoded.
        if (composite.y() || Double.compare(triangle.offset, 0.0) != 0) {
            composite.v(serialdescriptor, 1, triangle.offset);

        }

        composite.f();
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return n2.P_2.b;
    }

}
