package config;

/**
 * Tuning of the tilt control: SensorEventHandler turns the gyroscope's y reading, clamped to
 * [-3, 3], into the world's sideways gravity (ObjectContainer.sideGravity) times tiltScale. Nothing
 * in the tree sets another scale, so a reading of 3 gives a sideways gravity of 3 (about 18 degrees
 * of tilt against 9.8).
 */
public final class Tuning {
    public static double tiltScale = 1.0d;

    private Tuning() {
    }
}
