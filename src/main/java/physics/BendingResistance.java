/*
 * Immutable pair of bending coefficients built by its serializer's decode path; the three-argument
 * constructor checks a presence mask, and the static block creates the companion that hands out
 * the serializer.
 */
package physics;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class BendingResistance {
    public final double forceMomCoef;
    public final double forceMomFadeOutCoef;
    public static final BendingResistanceCompanion Companion;

    public BendingResistance(double forceMomCoef, double forceMomFadeOutCoef, int bits) {
        super();
        // Bit 1 marks forceMomCoef and bit 2 marks forceMomFadeOutCoef as decoded, so a mask of 1
        // or 2 reports the missing field instead.
        if ((bits & 3) != 3) {
            PluginExceptionsKt.throwMissingFieldException(bits, 3, BendingResistanceSerializer.descriptor);
            throw null;
        } else {
            this.forceMomCoef = forceMomCoef;
            this.forceMomFadeOutCoef = forceMomFadeOutCoef;
        }
    }
    static {
        Companion = new BendingResistanceCompanion();
    }
}
