/*
 * Immutable two-dimensional velocity with value equality on x and y and a Kotlin-style toString.
 * The deserializing constructor takes the bitmask last and requires both components.
 */
package world;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class Velocity {
    public static final VelocityCompanion Companion = new VelocityCompanion();
    public final double x;
    public final double y;

    // Used by the deserializer; seen is the bitmask of the decoded fields.
    public Velocity(double x, double y, int seen) {
        // 0x3 requires bits 0 and 1, that is x and y. For example, seen 1 throws the missing-field
        // error.
        if ((seen & 0x3) != 0x3) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, VelocitySerializer.descriptor);
            throw null;
        }
        this.x = x;
        this.y = y;
    }

    public Velocity(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object object0) {
        if (this == object0) {
            return true;
        }
        if (!(object0 instanceof Velocity)) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which agrees with
        // Double.hashCode.
        if (Double.compare(this.x, ((Velocity) object0).x) != 0) {
            return false;
        }
        return Double.compare(this.y, ((Velocity) object0).y) == 0;
    }

    @Override
    public final int hashCode() {
        // Computes 31 times the hash of x, plus the hash of y.
        return Double.hashCode(this.y) + (Double.hashCode(this.x) * 0x1F);
    }

    @Override
    public final String toString() {
        return "Velocity(x=" + this.x + ", y=" + this.y + ')';
    }


}
