package com.solderio;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.SoundPool;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.game.MainGameActivityHelper;
import app.game.TutorialHandler;
import com.solderio.global.AppData;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import server.ContentServer;

import server.DriveServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The start: does the host's part and no more. It launches MainActivity the way Android does, on a
 * 1920x1080 landscape screen, plays the input script named by -Dscript (one step a line: tap X Y,
 * drag X1 Y1 X2 Y2 MS, wait MS, back, tilt X Y Z, shot NAME, publish LEVEL FILE, relaunch) and
 * saves, on shot, the last frame that a SurfaceView (GameView) posted as NAME.png in -Dshots.dir.
 * Before any frame is posted it saves the activity's window instead; a dialog that shows is drawn
 * over the frame and takes the touches. With -Daccelerometer=true the device has an accelerometer,
 * and tilt hands one reading of it to the listeners the app registered. With -Dcontent and
 * -Ddatabase.file it starts the online stand-ins. It starts the Drive stand-in server (-Ddrive=FOLDER
 * fills its app-data folder) and, as Android does, runs an activity the app starts for a result and
 * hands its result back; it runs the services the app starts, and with -Dlog=true logs the sounds
 * the app plays. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = {AppStart.Screen.class, AppStart.Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    static final int WIDTH = 1920;
    static final int HEIGHT = 1080;
    /** The display's buffer: what was last posted to a surface. */
    static Bitmap frame;
    static final List<Holder> holders = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script != null) {
            script = file(script).getPath();
        }
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        File shots = new File(System.getProperty("shots.dir", "shots"));
        shots.mkdirs();
        // A music track lasts 30 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The stand-ins: the content server over the folder -Dcontent names (the game's online
        // hosts point at it), the database from the JSON file -Ddatabase.file names.
        File content = System.getProperty("content") == null ? null : file(System.getProperty("content"));
        ContentServer server = content == null ? null : new ContentServer(content);
        if (server != null) {
            System.setProperty("content.url", server.url());
        }
        if (System.getProperty("database.file") != null) {
            System.setProperty("database.file", file(System.getProperty("database.file")).getPath());
        }
        if (Boolean.getBoolean("accelerometer")) {
            addAccelerometer();
        }
        DriveServer drive = startDriveServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        showSurfaces();
        idle(100);
        List<String> lines = script == null ? List.of("wait 500", "shot start") : Files.readAllLines(new File(script).toPath());
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            Activity activity = controller.get();
            switch (w[0]) {
                case "tap":
                    touch(activity, MotionEvent.ACTION_DOWN, f(w[1]), f(w[2]));
                    idle(50);
                    touch(activity, MotionEvent.ACTION_UP, f(w[1]), f(w[2]));
                    idle(50);
                    break;
                case "drag": {
                    float x1 = f(w[1]), y1 = f(w[2]), x2 = f(w[3]), y2 = f(w[4]);
                    int steps = Math.max(1, Integer.parseInt(w[5]) / 16);
                    touch(activity, MotionEvent.ACTION_DOWN, x1, y1);
                    for (int i = 1; i <= steps; i++) {
                        idle(16);
                        touch(activity, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
                    }
                    touch(activity, MotionEvent.ACTION_UP, x2, y2);
                    idle(16);
                    break;
                }
                case "wait":
                    idle(Integer.parseInt(w[1]));
                    break;
                case "tilt":
                    tilt(f(w[1]), f(w[2]), f(w[3]));
                    idle(50);
                    break;
                case "back":
                    activity.onBackPressed();
                    idle(50);
                    break;
                case "shot":
                    save(activity, new File(shots, w[1] + ".png"));
                    break;
                case "publish":
                    publish(content, w[1], Files.readString(file(w[2]).toPath()));
                    break;
                case "relaunch":
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(MainActivity.class).setup();
                    showSurfaces();
                    idle(100);
                    break;
                default:
                    if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                        throw new IllegalArgumentException("unknown step: " + line);
                    }
            }
            runServices();
            answerActivities(controller);
        }
        controller.pause().stop().destroy();
        if (server != null) {
            server.close();
        }
        drive.close();
    }

    /** A path given relative to the repository's root, or absolute. */
    private static File file(String path) {
        return new File(path).isAbsolute() ? new File(path) : new File(System.getProperty("root.dir", "."), path);
    }

    /**
     * Puts a level on the content stand-in as the game's level set 2: encrypted by the game's own
     * code (TutorialHandler 20, which stores a level the player changed), and listed in the set's
     * manifest.
     */
    static void publish(File content, String name, String level) throws Exception {
        LevelSession session = LevelProgress.INSTANCE.getActiveGame().gameStore;
        AppData.LevelContext stored = session.getLevelContext();
        String saved = stored.getSavedLevel();
        new TutorialHandler(session, 20).invoke(level);
        File set = new File(content, "solderio/levels2");
        set.mkdirs();
        Files.writeString(new File(set, name).toPath(), stored.getSavedLevel());
        stored.setSavedLevel(saved);
        File list = new File(set, "list");
        String names = list.exists() ? Files.readString(list.toPath()) : "";
        if (!Arrays.asList(names.split(",")).contains(name)) {
            Files.writeString(list.toPath(), names.isEmpty() ? name : names + "," + name);
        }
    }

    /**
     * The Drive stand-in server, with the Drive client pointed at it (the setting drive.rootUrl). With
     * -Ddrive=FOLDER its app-data folder starts with the files of FOLDER, as another device left them.
     */
    static DriveServer startDriveServer() throws Exception {
        DriveServer drive = new DriveServer();
        System.setProperty("drive.rootUrl", drive.url() + "/");
        File[] files = System.getProperty("drive") == null ? new File[0] : file(System.getProperty("drive")).listFiles();
        for (File file : files) {
            drive.put(file.getName(), Files.readString(file.toPath()));
        }
        return drive;
    }

    /**
     * What Android does with an activity the app starts for a result (the sign-in): the app pauses,
     * the activity runs, and its result comes back before the app resumes.
     */
    static void answerActivities(ActivityController<? extends Activity> controller) throws Exception {
        ShadowActivity app = Shadows.shadowOf(controller.get());
        ShadowActivity.IntentForResult started;
        while ((started = app.getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                continue;
            }
            controller.pause();
            Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> answer = Robolectric.buildActivity(type, started.intent).setup();
            app.receiveResult(started.intent, Shadows.shadowOf(answer.get()).getResultCode(), Shadows.shadowOf(answer.get()).getResultIntent());
            answer.pause().stop().destroy();
            controller.resume();
            idle(50);
        }
    }

    static final Map<String, ServiceController<?>> services = new HashMap<>();

    /** What Android does with the services the app starts and stops: runs and ends them. */
    static void runServices() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Log.i("AppStart", "service started: " + name);
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    /** Lets the main thread run for ms of its clock, and the other threads as long in real time. */
    static void idle(int ms) throws InterruptedException {
        for (int done = 0; done < ms; done += 10) {
            Thread.sleep(Math.min(10, ms - done));
            ShadowLooper.idleMainLooper(Math.min(10, ms - done), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static long downTime;

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        // A dialog's window, over the game in the middle of the screen, takes the touches.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            event.offsetLocation(-(WIDTH - view.getWidth()) / 2f, -(HEIGHT - view.getHeight()) / 2f);
            view.dispatchTouchEvent(event);
        } else {
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
        }
        event.recycle();
    }

    /** The device's accelerometer, in the SensorManager that Robolectric's shadow stands for. */
    static Sensor accelerometer;

    static void addAccelerometer() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
    }

    /**
     * A game an earlier test left open ends its simulation, as its activity's end would, so that
     * its thread posts no events of its world into the next test's game.
     */
    static void endLastGame() throws InterruptedException {
        try {
            MainGameActivityHelper last = LevelProgress.INSTANCE.getActiveGame();
            last.onDestroy();
            last.gameLoop.executor.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
            // Nothing ended that game when its test did, so its run went on past Robolectric's
            // reset of the main looper between tests: what it posted since (the impact mixer reads
            // the active game's level, not yet loaded in the next game) is dropped with it.
            last.mainHandler.removeCallbacksAndMessages(null);
        } catch (kotlin.UninitializedPropertyAccessException e) {
            // no game was made yet
        }
    }

    /** One accelerometer reading (m/s² along the device's axes), as the device hands it to the listeners registered for it. */
    static void tilt(float x, float y, float z) {
        if (accelerometer == null) {
            throw new IllegalStateException("tilt needs the accelerometer (-Daccelerometer=true)");
        }
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
    }

    /** What the system does once a SurfaceView is on screen: its surface is created and sized. */
    /**
     * Launches MainActivity, taps the tutorial's cell in the level list (lev37.ps, the only level
     * open at 0 points, in the second row's first cell) and waits until the level is shown.
     */
    static MainGameActivityHelper openTutorial() throws Exception {
        endLastGame();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainGameActivityHelper host = LevelProgress.INSTANCE.getActiveGame();
        showSurfaces();
        long t = SystemClock.uptimeMillis();
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 320, 580, 0));
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 320, 580, 0));
        for (int i = 0; i < 100 && host.isTestBuild; i++) {
            idle(100);
        }
        return host;
    }

    static void showSurfaces() {
        for (Holder holder : new ArrayList<>(holders)) {
            if (!holder.shown) {
                holder.shown = true;
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
                }
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        showSurfaces();
        Bitmap bitmap = frame;
        if (bitmap == null) {
            View root = activity.getWindow().getDecorView();
            bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
        }
        // A dialog shows in its own window over the game, which it dims.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0x99000000);
            View view = dialog.getWindow().getDecorView();
            canvas.translate((WIDTH - view.getWidth()) / 2f, (HEIGHT - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** A SurfaceView's holder on this screen. */
    static final class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        final Surface surface = new ScreenSurface();
        boolean shown;

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return surface.lockCanvas(null); }
        @Override public Canvas lockCanvas(Rect dirty) { return surface.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { surface.unlockCanvasAndPost(canvas); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        @Override public Surface getSurface() { return surface; }
    }

    /** SurfaceView on this screen: its holder hands out a surface that draws into the display. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private Holder holder;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            if (holder == null) {
                holder = new Holder();
                holders.add(holder);
            }
            return holder;
        }
    }

    /** The speaker: with -Dlog=true each sound the app plays, and each volume change, is logged. */
    @Implements(SoundPool.class)
    public static class Speaker extends ShadowSoundPool {
        private final Map<Integer, String> names = new HashMap<>();

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int id = super.load(context, resId, priority);
            names.put(id, context.getResources().getResourceEntryName(resId));
            return id;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            Log.i("SoundPool", String.format("play %s at %.2f", names.get(soundId), left));
            return super._play(soundId, left, right, priority, loop, rate);
        }

        @Implementation
        protected void setVolume(int streamId, float left, float right) {
            Log.i("SoundPool", String.format("stream %d at %.2f", streamId, left));
        }
    }

    /** A surface of the display: a canvas on a bitmap; posting it makes it the frame shown. */
    static final class ScreenSurface extends Surface {
        /** Two buffers in turn, as a display has: one drawn while the other is shown. */
        private Bitmap buffer, shown;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (buffer == null) {
                buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            } else {
                buffer.eraseColor(0);
            }
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = buffer;
            buffer = shown;
            shown = frame;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }
}
