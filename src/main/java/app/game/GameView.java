/*
 * Draws the game onto a SurfaceView and passes its touches to a TimerState. The surface callbacks
 * size the LevelSession to the view and toggle surfaceActive. drawFrame checks that flag before it
 * locks a hardware canvas and again before it posts it. drawFrame chooses a minimum interval from
 * the game state and skips the frame unless that interval has run out, a watched simulation value
 * changed, or force is set. It then paints either the level map alone or the board plus a fading
 * level map, depending on scene.host.isTestBuild, and measures the next interval from
 * lastDrawTime.
 */
package app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.board.SceneUtils;
import app.board.TimerState;
import app.imagecache.DiskImageCache;
import app.imagecache.LevelList;
import app.imagecache.LevelMapRenderer;
import app.imagecache.ThumbnailLoader;
import app.motion.ChangeTracker;
import app.motion.FrameWatcher;
import app.render.BoardRenderer;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;

import java.util.Iterator;
import app.result.ResultLog;
import kotlin.ResultKt;
import kotlin.Unit;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int INITIAL_VALUE = 0;
    public final LevelList board;
    /**
     * Wall-clock time in ms after the last painted frame, including frames whose drawing threw;
     * drawFrame measures its interval from it.
     */
    public long lastDrawTime;
    public final Logger logger;
    /**
     * Volatile, so a change made in a surface callback is seen by drawFrame on any thread;
     * drawFrame draws nothing while it is false.
     */
    public volatile boolean surfaceActive;
    /**
     * Starts true; drawFrame draws nothing while it is false, whatever surfaceActive says.
     */
    public volatile boolean activeOnPause;
    public final LevelSession scene;
    public final TimerState gestureListener;
    public final SurfaceHolder surfaceHolder;

    public GameView(Context context, LevelSession scene, TimerState gestureListener, LevelList board) {
        super(context);
        this.scene = scene;
        this.gestureListener = gestureListener;
        this.board = board;
        String className = GameView.class.getSimpleName();
        // The tag becomes "SOLDERIO:GameView", and drawFrame writes its surface warnings under it.
        Logger tagLogger = new Logger("SOLDERIO:" + className);
        this.logger = tagLogger;
        SurfaceHolder holder = this.getHolder();
        // Registering here routes the surface callbacks below to this view from its first surface
        // on, and those callbacks are what set surfaceActive and so enable drawing.
        holder.addCallback(this);
        this.surfaceHolder = holder;
        this.activeOnPause = true;
    }

    public final LevelSession getScene() {
        return this.scene;
    }

    public final TimerState getGestureListener() {
        return this.gestureListener;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches are dropped until the host is initialized, yet the method still returns true, so
        // the view consumes every event either way.
        if (this.scene.host.initialized) {
            TimerState listener = this.gestureListener;
            try {
                // Order matters: the tap sequence sees each event first, the gesture detector gets
                // it only when handleMultiTouch declines it, and handleTouch runs only for a plain
                // ACTION_UP.
                TimerState.advanceTapSequence(listener, event);
                if (!listener.handleMultiTouch(event)) {
                    listener.gestureDetector.onTouchEvent(event);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.handleTouch(event);
                }
                // Both timestamps are refreshed after the handlers run; drawFrame later checks
                // lastTouchTime against 300 ms when it picks its interval.
                listener.lastTouchTime = System.currentTimeMillis();
                listener.lastEventTime = System.currentTimeMillis();
            } catch (Throwable e) {
                String message = e.getMessage();
                String text = message == null ? "" : message;
                TimerState.logger.logError(text, e);
            }
        }
        return true;
    }

    public final void drawFrame(boolean force) {
        // Any of these three gates (no surface, paused, host not yet initialized) ends the call
        // with no frame drawn and lastDrawTime unchanged.
        if (!this.surfaceActive) {
            return;
        }
        if (!this.activeOnPause) {
            return;
        }
        if (!this.scene.host.initialized) {
            return;
        }
        // minimum time between frames in ms
        long interval = 100L;
        // Test-build path: the interval drops to 10 ms whenever the world list is busy, meaning it
        // has pending levels, HUD items or a levelState, or levelsYPos differs from scrollYPos.
        if (this.scene.host.isTestBuild) {
            LevelList worldList = this.scene.host.worldList;
            if (worldList.pendingLevels.isEmpty() && worldList.context.hudItems.isEmpty() && worldList.levelState == null && worldList.levelsYPos == worldList.scrollYPos) {
                // redraw faster while a visible level changed within the last second
                Iterator iterator = this.board.getVisibleLevels().iterator();
                Long latest;
                if (!iterator.hasNext()) {
                    latest = null;
                } else {
                    latest = ((DiskImageCache) iterator.next()).timestamp;
                    while (iterator.hasNext()) {
                        Long timestamp = ((DiskImageCache) iterator.next()).timestamp;
                        if (latest.compareTo(timestamp) < 0) {
                            latest = timestamp;
                        }
                    }
                }
                // The newest visible-level timestamp decides. A level stamped 400 ms ago gives 10
                // ms, and one stamped 2 s ago leaves 100 ms. With no visible levels, latest is
                // null, counts as 0, and 100 ms stays.
                if ((latest != null ? latest.longValue() : 0L) > System.currentTimeMillis() - 1000) {
                    interval = 10L;
                }
            } else {
                interval = 10L;
            }
            // Drawing needs GraphicsUtils.isExpired on lastDrawTime and the interval, or force.
            // surfaceActive is read again here because it is volatile and may have dropped since
            // the first check.
            if ((GraphicsUtils.isExpired(this.lastDrawTime, interval) || force) && this.surfaceActive) {
                Canvas canvas = this.surfaceHolder.getSurface().lockHardwareCanvas();
                try {
                    // Drawn at 1.0F, the value the non-test path ramps up to during its fade-in.
                    LevelMapRenderer.drawLevelMap(this.board, canvas, 1.0F);
                    if (this.scene.host.testMode) {
                        // debug: frame time in the bottom-left corner
                        String time = String.valueOf(System.currentTimeMillis());
                        // The text baseline sits 10 px above the bottom edge and 5 px in from the
                        // left, at text size 20.
                        float y = this.getHeight() - 10.0F;
                        Paint paint = GraphicsUtils.sharedPaint;
                        // sharedPaint is shared through GraphicsUtils, so it is reset before its
                        // align, size and colour are set, and no state left by another drawer
                        // carries over.
                        paint.reset();
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setTextSize(20.0F);
                        paint.setColor(GraphicsUtils.textColor);
                        canvas.drawText(time, 5.0F, y, paint);
                    }
                } finally {
                    // Set in finally, so a frame whose drawing throws still counts as drawn and
                    // the next one waits out the interval.
                    this.lastDrawTime = System.currentTimeMillis();
                    try {
                        // Posting is skipped once the surface has gone inactive, and an
                        // IllegalStateException from posting is logged as a warning instead of
                        // thrown.
                        if (this.surfaceActive) {
                            this.surfaceHolder.getSurface().unlockCanvasAndPost(canvas);
                        }
                    } catch (IllegalStateException e) {
                        String message = e.getMessage();
                        Log.w(this.logger.tag, message != null ? message : "");
                    }
                }
            }
        } else {
            LevelSession session = this.scene;
            // Non-test path: 70 ms while gameLoop is not idle. When idle, 10 ms if
            // GraphicsUtils.isElapsedWithin(100, SceneUtils.lastMoveTime) holds, otherwise 20 ms
            // in every case except the fully quiet one.
            if (session.host.gameLoop.idle) {
                if (GraphicsUtils.isElapsedWithin(100, SceneUtils.lastMoveTime)) {
                    interval = 10L;
                } else if (GraphicsUtils.isExpired(this.gestureListener.lastTouchTime, 300L)) {
                    if (session.uiControls.isEmpty() && session.hudItems.isEmpty()) {
                        // Fully quiet means no session start, no progress value, lastMoveTime
                        // expired by 800 ms and no levelState; only then does 100 ms remain,
                        // unless levelInfo.isUnderWater still asks for 20 ms.
                        if (this.board.sessionStartMillis == null && session.progressTracker.value == null
                                && GraphicsUtils.isExpired(SceneUtils.lastMoveTime, 800L) && this.board.levelState == null) {
                            if (session.levelInfo.isUnderWater) {
                                interval = 20L;
                            }
                        } else {
                            interval = 20L;
                        }
                    } else {
                        interval = 20L;
                    }
                } else {
                    interval = 20L;
                }
            } else {
                interval = 70L;
            }
            // a changed simulation state forces a frame regardless of the interval
            FrameWatcher watcher = this.scene.getSimulation().watcher;
            boolean changed = false;
            // Only while gameLoop is not idle, the tracker's value is compared by reference with
            // the one seen last. A different object counts as a change and is remembered, and if
            // tracker.pending was set it is cleared after gameStore is notified once.
            if (!watcher.gameLoop.idle) {
                ChangeTracker tracker = watcher.tracker;
                Object value = tracker.value;
                if (value != watcher.lastValue) {
                    watcher.lastValue = value;
                    if (tracker.pending) {
                        tracker.pending = false;
                        LevelSession.notifyChanged(watcher.host.gameStore);
                    }
                    changed = true;
                }
            }
            // A frame is skipped only when nothing changed, force is false and the interval has
            // not expired, so a detected change overrides even the 70 ms interval.
            if (!changed && !GraphicsUtils.isExpired(this.lastDrawTime, interval) && !force) {
                return;
            }
            if (this.surfaceActive) {
                Canvas canvas = this.surfaceHolder.getSurface().lockHardwareCanvas();
                try {
                    // BoardRenderer is skipped while viewHeight is 0 or below; the level map
                    // overlay below can still be drawn.
                    if (this.scene.cameraSettings.viewHeight > 0.0F) {
                        BoardRenderer.drawFrame(canvas, this.scene);
                    }
                    Number startMillis = this.scene.host.worldList.sessionStartMillis;
                    if (startMillis != null) {
                        // fade-in over 800 ms after the session started
                        float progress = (System.currentTimeMillis() - startMillis.longValue()) / 800.0F;
                        LevelMapRenderer.drawLevelMap(this.board, canvas, !(progress > 1.0F) ? progress : 1.0F);
                    }
                } finally {
                    this.lastDrawTime = System.currentTimeMillis();
                    try {
                        if (this.surfaceActive) {
                            this.surfaceHolder.getSurface().unlockCanvasAndPost(canvas);
                        }
                    } catch (IllegalStateException e) {
                        String message = e.getMessage();
                        Log.w(this.logger.tag, message != null ? message : "");
                    }
                }
            }
        }
    }

    public final void setSurfaceActive(boolean enabled) {
        this.surfaceActive = enabled;
    }

    public final void setSurfaceActiveOnPause(boolean enabled) {
        this.activeOnPause = enabled;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LevelSession scene = this.scene;
        Object result;
        try {
            this.gestureListener.lastTouchTime = System.currentTimeMillis();
            float newWidth = width;
            // zoom holds the width here; a resize to the same width and height skips
            // refreshTargets and keeps backgroundBitmap.
            if (newWidth != scene.zoom || height != scene.baseHeight) {
                scene.zoom = newWidth;
                scene.baseHeight = height;
                scene.refreshTargets();
                this.board.backgroundBitmap = null;
            }
            // Test builds refresh level states and prefetch thumbnails on every surface change,
            // even when the size did not change.
            if (scene.host.isTestBuild) {
                this.board.updateLevelStates();
                ThumbnailLoader.prefetchThumbnails(this.board);
            }
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        ResultLog.getOrLog(result, "");
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Object result;
        try {
            LevelSession scene = this.scene;
            // Takes the view's current size, since surfaceCreated is given none.
            scene.zoom = (float) this.getWidth();
            scene.baseHeight = (float) this.getHeight();
            this.scene.refreshTargets();
            if (this.scene.host.isTestBuild) {
                this.board.updateLevelStates();
                ThumbnailLoader.prefetchThumbnails(this.board);
            }
            // Must come before drawFrame, which returns at once while surfaceActive is false;
            // passing false keeps the interval check.
            this.surfaceActive = true;
            this.drawFrame(false);
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        ResultLog.getOrLog(result, "");
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        try {
            this.surfaceActive = false;
            // The 200 ms sleep keeps this callback from returning until a drawFrame already past
            // its surfaceActive checks has had that long to post its canvas.
            Thread.sleep(200L);
        } catch (Throwable e) {
            // An InterruptedException from the sleep is rethrown unchanged through rethrow rather
            // than wrapped.
            throw rethrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw rethrow(e), so the compiler
        // sees that path end. The cast to T is unchecked and erased, so no cast happens at run
        // time.
        throw (T) thrown;
    }
}
