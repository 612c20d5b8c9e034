/*
 * Holds a glue's force and spring coefficient as an immutable value with field-by-field equality.
 * The three-argument constructor is the one GlueSerializer calls after decoding, and the
 * no-argument constructor sets both fields to 1.0.
 */
package physics;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class Glue {
    public static final GlueCompanion Companion = new GlueCompanion();
    public final double force;
    public final double springCoef;

    /**
     * seen is the bit mask built while decoding: bit 1 for force and bit 2 for springCoef. For
     * example, seen = 1 gives 1 & 3 = 1, which is not 3, so the missing-field exception is thrown.
     */
    public Glue(double force, double springCoef, int seen) {
        // both fields must have been read
        if (3 != (seen & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, GlueSerializer.descriptor);
            throw null;
        }
        this.force = force;
        this.springCoef = springCoef;
    }

    public Glue() {
        this.force = 1.0D;
        this.springCoef = 1.0D;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps equals
     * consistent with the Double.hashCode values combined below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Glue)) {
            return false;
        } else {
            Glue glue = (Glue) other;
            if (Double.compare(this.force, glue.force) != 0) {
                return false;
            } else if (Double.compare(this.springCoef, glue.springCoef) != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.force);
        result = result * 31 + Double.hashCode(this.springCoef);
        return result;
    }

    @Override
    public final String toString() {
        return "Glue(force=" + this.force + ", springCoef=" + this.springCoef + ")";
    }
}
