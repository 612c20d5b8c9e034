package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.MainGameActivityHelper;
import app.game.SensorController;
import app.game.SensorTuningAction;
import com.solderio.global.AppData;
import geom.MutableVector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensorManager;
import world.PhysParam;

/** Shake control on a device with an accelerometer, its readings handed to the listener the app registers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorTest {
    private static void tap(MainGameActivityHelper host, float x, float y, int waitMs) throws Exception {
        long t = SystemClock.uptimeMillis();
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.idle(waitMs);
    }

    /**
     * On the tutorial the toolbar's shake button opens the shake prompt; its sensor toggle opens
     * the shake intro (nothing calibrated yet), whose "then tap here" applies the sensor defaults.
     */
    private static MainGameActivityHelper sensorOn() throws Exception {
        AppStart.addAccelerometer();
        MainGameActivityHelper host = AppStart.openTutorial();
        AppStart.idle(2000);
        tap(host, 1174, 74, 1500);
        tap(host, 340, 982, 1500);
        tap(host, 960, 810, 1500);
        return host;
    }

    /** The sensor switches freeze off for the process; the next test starts as a new process does. */
    @After
    public void freezeOn() {
        PhysParam.isFreezeEnabled.value = 1.0;
    }

    @Test
    public void tiltingTheDeviceDuringARunMovesTheWorldsFrame() throws Exception {
        MainGameActivityHelper host = sensorOn();
        SensorController sensors = host.shakeSensorReader;
        assertTrue(host.getAppData().isSensorUsed());
        // The saved calibration is applied once the scene is reset on the simulation thread.
        ShadowSensorManager device = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        for (int i = 0; i < 50 && !device.hasListener(sensors.accelListener); i++) {
            AppStart.idle(100);
        }
        assertTrue(device.hasListener(sensors.accelListener));
        // The play button starts the run; the frame moves only while it runs.
        tap(host, 115, 255, 100);
        assertFalse(host.gameLoop.idle);
        MutableVector frame = host.gameLoop.scheduler.container.extentB;
        // x, the vertical axis in landscape, goes to the filter tracker: a reading as far as the
        // saved swing limit (3) from its bias (0) opens a swing at full strength.
        AppStart.tilt(3, 0, 9.8f);
        assertEquals(0.0, frame.x, 0.0);
        assertTrue(frame.y > 0);
        // Back at rest the swing has turned, and the frame stops.
        AppStart.tilt(0, 0, 9.8f);
        assertEquals(0.0, frame.y, 0.0);
    }

    @Test
    public void theTuningSavesTheMeasuredBiasesAndSwingLimit() throws Exception {
        MainGameActivityHelper host = sensorOn();
        SensorController sensors = host.shakeSensorReader;
        // The shake panel's "Tune sensor" button (Helpers.sensorWidgets builds it so).
        new SensorTuningAction(host.gameStore, sensors, 2).invoke(null);
        // 3 s at rest: the readings average into the biases.
        for (int i = 0; i < 10; i++) {
            AppStart.tilt(i % 2 == 0 ? 0.5f : 1.5f, -0.5f, 9.8f);
            AppStart.idle(100);
        }
        AppStart.idle(2200);
        // 5 s of swings: the largest distance from a bias is the swing limit.
        AppStart.tilt(5f, -0.5f, 9.8f);
        AppStart.tilt(1f, 2f, 9.8f);
        AppStart.idle(5500);
        AppData data = host.getAppData();
        assertEquals(1.0f, data.getSensorVertAvg(), 1e-5);
        assertEquals(-0.5f, data.getSensorHorAvg(), 1e-5);
        assertEquals(4.0f, data.getSensorMaxAccel(), 1e-5);
        assertEquals(1.0f, data.getSensorHorSign(), 0);
        assertTrue(data.isSensorUsed());
        assertEquals(4.0f, sensors.lastValue, 1e-5);
    }
}
