/*
 * Serializable polygon made of a list of Point2 and an offset. The serializers array is indexed by
 * element position. Its deserializing constructor requires the points and falls back to offset 0
 * when the offset was not decoded.
 */
package world;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import geom.Point2;
import geom.PointSerializer;

public final class Polygon {
    public static final PolygonCompanion Companion = new PolygonCompanion();
    public static final KSerializer[] serializers;
    public final List<Point2> points;
    public final double offset;

    static {
        // Index 0 holds the list serializer that PolygonSerializer reuses. Index 1 is null because
        // the offset is encoded directly as a double.
        serializers = new KSerializer[]{new ArrayListSerializer(PointSerializer.INSTANCE), null};
    }

    /**
     * Stores the given list reference as is.
     */
    public Polygon(ArrayList tangents, double offset) {
        this.points = tangents;
        this.offset = offset;
    }

    // Used by the deserializer; seen is the bitmask of the decoded fields.
    public Polygon(int seen, List tangentslis, double d) {
        // Bit 0 marks the points. For example, seen 1 gives the points with offset 0, while seen 2
        // throws the missing-field error.
        if ((seen & 0x1) != 1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, PolygonSerializer.descriptor);
            throw null;
        }
        this.points = tangentslis;
        // The default of 0 matches the value that PolygonSerializer leaves out when encoding, so a
        // round trip keeps the offset.
        if ((seen & 0x2) == 0) {
            this.offset = 0;
        } else {
            this.offset = d;
        }
    }

    /** The class's serializer, as Kotlin callers name it. */
    @SuppressWarnings("unchecked")
    public static kotlinx.serialization.KSerializer<Polygon> serializer() {
        return Companion.serializer();
    }
}
