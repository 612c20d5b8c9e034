/*
 * Plain holder of an angle and two depths, all starting at 0, serialized through Companion.
 */
package physics;

public final class SoftDeform {
    public static final SoftDeformCompanion Companion = new SoftDeformCompanion();
    public double angle = 0.0d;
    public double depth1 = 0.0d;
    public double depth2 = 0.0d;
}
