/*
 * Immutable value pairing preForce and energy, with value-based equality, hashing and text form.
 * The two-argument constructor builds it directly. The three-argument constructor, used by
 * RestitValSerializer, first checks a presence mask. The static block installs the companion that
 * supplies the serializer.
 */
package physics;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class RestitVal {
    public final double preForce;
    public final double energy;
    public static final RestitValCompanion Companion;
    public RestitVal(double preForce, double energy) {
        super();
        this.preForce = preForce;
        this.energy = energy;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RestitVal)) {
            return false;
        } else {
            RestitVal o = (RestitVal) other;
            // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
            // which keeps equals consistent with hashCode.
            return Double.compare(this.preForce, o.preForce) == 0 && Double.compare(this.energy, o.energy) == 0;
        }
    }
    /**
     * This decoding constructor requires bits to contain both 1 and 2. If throwMissingFieldException returns, throw
     * null raises a NullPointerException.
     */
    public RestitVal(double preForce, double energy, int bits) {
        super();
        if ((bits & 3) != 3) {
            PluginExceptionsKt.throwMissingFieldException(bits, 3, RestitValSerializer.descriptor);
            throw null;
        } else {
            this.preForce = preForce;
            this.energy = energy;
        }
    }

    @Override
    public int hashCode() {
        // Computes 31 * hash(preForce) + hash(energy), so swapping two different field values
        // usually changes the result.
        return Double.hashCode(this.preForce) * 31 + Double.hashCode(this.energy);
    }
    static {
        Companion = new RestitValCompanion();
    }

    @Override
    public String toString() {
        return "RestitVal(preForce=" + this.preForce + ", energy=" + this.energy + ')';
    }

    /** The class's serializer, as Kotlin callers name it. */
    @SuppressWarnings("unchecked")
    public static kotlinx.serialization.KSerializer<RestitVal> serializer() {
        return Companion.serializer();
    }
}
