package app.util2;

import geom.Shape;
import physics.FontSpec;

import java.util.Locale;

/**
 * Static angle and number helpers, and the base of the body mass models (NoValue for spheres,
 * Rotation for shapes extruded to a width): volume, from which the mass follows with the material
 * density, and moment of inertia.
 */
public abstract class CoreUtils {
    public final int kind;

    public CoreUtils(int kind) {
        this.kind = kind;
    }

    /** Volume of the body with this outline; mass = volume × density. */
    public abstract double measureLength(Shape shape);

    /** Moment of inertia of the body with this outline and material. */
    public abstract double computeStepSize(Shape shape, FontSpec fontSpec);

    /** The number with at most two decimals, for log and debug text. */
    public static String formatNumber(double value) {
        return String.format(Locale.US, "%.2f", value).replaceAll("\\.?0+$", "");
    }

    /** The angle brought into (-π, π]. */
    public static double normalizeAngle(double angle) {
        double result = angle % (2 * Math.PI);
        if (result <= -Math.PI) {
            result += 2 * Math.PI;
        } else if (result > Math.PI) {
            result -= 2 * Math.PI;
        }
        return result;
    }

    /** The opposite direction: the angle plus π, normalised. */
    public static double shiftAngle(double angle) {
        return normalizeAngle(angle + Math.PI);
    }

    public static double radiansToDegrees(double angle) {
        return angle * 180.0 / Math.PI;
    }
}
