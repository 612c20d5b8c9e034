/*
 * Receives sensor events for a SensorController, with mode choosing the role. Mode 0 forwards the
 * first two event values to the controller's current listener. Every other mode turns the y value
 * into sideways gravity for the running simulation. Null events are ignored, and accuracy changes
 * have no effect.
 */
package app.game;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import config.Tuning;
import kotlin.jvm.functions.Function2;
import physics.ObjectContainer;
import app.motion.Simulator;

public final class SensorEventHandler implements SensorEventListener {
    public final int mode;
    public final SensorController owner;

    public SensorEventHandler(SensorController sensorController, int mode) {
        this.mode = mode;
        this.owner = sensorController;
    }

    private final void onSensorReset(Sensor sensor, int accuracy) {
    }

    private final void onSensorUpdate(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        int mode = this.mode;
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        switch (this.mode) {
            case 0:

                if (sensorEvent != null) {
                    Function2 listener = this.owner.listener;
                    if (listener != null) {
                        // If the listener has been cleared, the event is dropped. The two floats
                        // are boxed for the Function2 call.
                        listener.invoke(sensorEvent.values[0], sensorEvent.values[1]);
                    }
                }
                return;
            default:

                if (sensorEvent != null) {
                    SensorController sensorController = this.owner;
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];

                    Simulator simulation = sensorController.app.gameLoop;
                    ObjectContainer settings = (simulation == null ? null : simulation).scheduler.container;
                    // tilt follows the y axis, clamped to [-3, 3]
                    settings.sideGravity = (double) (y < -3.0f ? -3.0f : y > 3.0f ? 3.0f : y) * Tuning.tiltScale;
                }

                return;
        }
    }
}
