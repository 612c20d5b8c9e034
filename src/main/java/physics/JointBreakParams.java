/*
 * Holds a joint's break force and pull-out force as immutable values, created by
 * JointBreakParamsSerializer after decoding.
 */
package physics;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class JointBreakParams {
    public static final JointBreakParamsCompanion Companion = new JointBreakParamsCompanion();
    public final double breakForce;
    public final double pullOutForce;

    /**
     * seen has bit 1 for breakForce and bit 2 for pullOutForce. For example, seen = 2 gives 2 & 3
     * = 2, so the missing breakForce is reported.
     */
    public JointBreakParams(double breakForce, double pullOutForce, int seen) {
        // both fields must have been read
        if (3 != (seen & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, JointBreakParamsSerializer.descriptor);
            throw null;
        }
        this.breakForce = breakForce;
        this.pullOutForce = pullOutForce;
    }
}
