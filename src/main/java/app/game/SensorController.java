/*
 * Ties a game helper to an accelerometer, a gyroscope and the SensorManager that serves them. It
 * owns two trackers and one event handler per sensor. setListener is the on/off switch: the first
 * non-null listener registers the accelerometer handler. Clearing the listener unregisters both
 * handlers and zeroes the simulation's sideways gravity.
 */
package app.game;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import kotlin.jvm.functions.Function2;

public final class SensorController {
    public final MainGameActivityHelper app;
    public final Sensor accelerometer;
    public final SensorEventHandler accelListener;
    public final Sensor gyroscope;
    public final SensorEventHandler gyroListener;
    /**
     * Volatile so the event handler sees the latest value written by setListener.
     */
    public volatile Function2 listener;
    public final SensorManager sensorManager;
    public final SensorTracker sensorCache;
    public final SensorTracker filter;
    public volatile int pendingCount;
    public float lastValue;
    public long lastTime;

    public SensorController(MainGameActivityHelper gameContext, Sensor sensor, Sensor sensor2, SensorManager sensorManager) {
        this.app = gameContext;
        this.accelerometer = sensor;
        this.gyroscope = sensor2;
        this.sensorManager = sensorManager;
        this.sensorCache = new SensorTracker(this);
        this.filter = new SensorTracker(this);
        this.accelListener = new SensorEventHandler(this, 0);
        this.gyroListener = new SensorEventHandler(this, 1);
    }

    public final void setListener(Function2 listener) {
        Function2 previous = this.listener;
        this.listener = listener;
        // Replacing one non-null listener with another only swaps the field and does not register
        // again. The 10000 passed here is a sampling period in microseconds, that is, 10 ms
        // between events.
        if (previous == null && listener != null) {
            this.sensorManager.registerListener(this.accelListener, this.accelerometer, 10000);
        } else if (listener == null && previous != null) {
            this.sensorManager.unregisterListener(this.accelListener, this.accelerometer);
            this.sensorManager.unregisterListener(this.gyroListener, this.gyroscope);
            com.solderio.global.LevelProgress.activeGame.gameStore.getSimulation().scheduler.container.sideGravity = 0.0d;
        }
    }
}
