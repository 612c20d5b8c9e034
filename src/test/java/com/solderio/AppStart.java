package com.solderio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.game.MainGameActivityHelper;
import com.solderio.global.LevelProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part and no more. It launches MainActivity the way Android does, on a
 * 1920x1080 landscape screen, plays the input script named by -Dscript (one step a line: tap X Y,
 * drag X1 Y1 X2 Y2 MS, wait MS, back, shot NAME) and saves, on shot, the last frame that a
 * SurfaceView (GameView) posted as NAME.png in -Dshots.dir. Before any frame is posted it saves the
 * activity's window instead. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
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
        if (script != null && !new File(script).isAbsolute()) {
            script = new File(System.getProperty("root.dir", "."), script).getPath();
        }
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        File shots = new File(System.getProperty("shots.dir", "shots"));
        shots.mkdirs();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        showSurfaces();
        idle(100);
        List<String> lines = script == null ? List.of("wait 500", "shot start") : Files.readAllLines(Paths.get(script));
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
                case "back":
                    activity.onBackPressed();
                    idle(50);
                    break;
                case "shot":
                    save(activity, new File(shots, w[1] + ".png"));
                    break;
                default:
                    if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                        throw new IllegalArgumentException("unknown step: " + line);
                    }
            }
        }
        controller.pause().stop().destroy();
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
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** What the system does once a SurfaceView is on screen: its surface is created and sized. */
    /**
     * Launches MainActivity, taps the tutorial's cell in the level list (lev37.ps, the only level
     * open at 0 points, in the second row's first cell) and waits until the level is shown.
     */
    static MainGameActivityHelper openTutorial() throws Exception {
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

    /** A surface of the display: a canvas on a bitmap; posting it makes it the frame shown. */
    static final class ScreenSurface extends Surface {
        private Bitmap buffer;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // One buffer a surface, drawn afresh each frame (a new bitmap each frame filled the
            // machine's memory before the collector freed them).
            if (buffer == null) {
                buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            }
            buffer.eraseColor(0);
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = buffer;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }
}
