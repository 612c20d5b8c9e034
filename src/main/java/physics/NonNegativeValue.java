/*
 * Pairs a value with a limit and checks only the limit when it is set.
 */
package physics;

public final class NonNegativeValue {
    public double value;
    public double limit;

    public final void setLimit(double limit) {
        // Written in negated form, this also rejects NaN, because NaN >= 0.0 is false; 0.0 is
        // accepted.
        if (!(limit >= 0.0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        this.limit = limit;
    }
}
