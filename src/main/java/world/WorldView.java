/*
 * Holds three immutable doubles, width, x0 and y0, compared by value and serialized by
 * WorldViewSerializer, with defaultView as a shared instance.
 */
package world;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class WorldView {
    public static final WorldViewCompanion Companion = new WorldViewCompanion();
    public static final WorldView defaultView = new WorldView(10000.0d, 0.0d, -300.0d);
    public final double width;
    public final double x0;
    public final double y0;

    /**
     * All three elements are required, so any unset bit in mask 7 throws; for example, seen = 6
     * has width absent.
     */
    public WorldView(int seen, double width, double x0, double y0) {
        if (7 != (seen & 7)) {
            // reports the missing required fields
            PluginExceptionsKt.throwMissingFieldException(seen, 7, WorldViewSerializer.descriptor);
            throw null;
        }
        this.width = width;
        this.x0 = x0;
        this.y0 = y0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof WorldView) {
            WorldView worldView = (WorldView) obj;
            // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, consistent with
            // Double.hashCode below.
            return Double.compare(this.width, worldView.width) == 0 && Double.compare(this.x0, worldView.x0) == 0 && Double.compare(this.y0, worldView.y0) == 0;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination over the same three fields that equals compares.
        return (((Double.hashCode(this.width) * 31) + Double.hashCode(this.x0)) * 31) + Double.hashCode(this.y0);
    }

    @Override
    public final String toString() {
        return "WorldView(width=" + this.width + ", x0=" + this.x0 + ", y0=" + this.y0 + ")";
    }

    public WorldView(double width, double x0, double y0) {
        this.width = width;
        this.x0 = x0;
        this.y0 = y0;
    }
}
