/*
 * Turns a stream of positions into a movement speed that drives the volume of one sound stream.
 * onPosition divides the zoom-scaled distance by the elapsed milliseconds and keeps recent speeds
 * in a 12-slot window. It sends volume and stop tasks to the owner's sound executor. A gap in
 * samples silences the sound and sets off cancelDelayed through RetryAction, and a large jump
 * stops the stream and posts the index again. Nothing happens while the owner is disabled.
 */
package app.game;

import app.runtime.TaskHolder;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import java.util.Arrays;
import world.RingBuffer;
import kotlin.collections.ArraysKt;

/**
 * Tracks recent movement samples and the elapsed time to adjust a sound's volume.
 */
public final class PositionTracker {

    public static final TimerConstants Companion = new TimerConstants();

    /**
     * Averages are taken over the whole samples array, not only the filled slots. Empty slots
     * count as zero: one speed of 0.006 in 12 slots averages to 0.0005.
     */
    public final RingBuffer window;
    /**
     * Null before the first sample and after cancel. While it is null, no distance or speed is
     * computed.
     */
    public VPos lastPosition;
    /**
     * Stream value that volume and stop tasks act on. Null means there is nothing to adjust or
     * stop.
     */
    public Integer lastValue;
    /**
     * Time of the previous sample in milliseconds. It is the divisor for speed and the reference
     * for the 100 ms idle checks.
     */
    public long lastTime;
    public final MainGameActivityHelper screen;
    public final int index;
    public final TaskHolder target;
    public final SoundManager owner;

    public PositionTracker(SoundManager owner, TaskHolder target, int index) {
        this.owner = owner;
        this.target = target;
        this.index = index;
        this.window = new RingBuffer(12);
        this.screen = owner.app;
    }

    public final void onPosition(VPos pos) {
        if (!owner.enabled) {
            return;
        }

        Double speed = null;
        Double distCombined = null;
        VPos prev = this.lastPosition;
        if (prev != null) {
            double dist = GameUtils.toPoint(prev).distanceTo(GameUtils.toPoint(pos));
            LevelSession session = this.screen.gameStore;
            // The distance is made relative to zoom. For example, 50 px at zoom 1000 gives 0.05.
            distCombined = dist / session.zoom;
        }

        if (distCombined != null) {
            double elapsed = System.currentTimeMillis() - this.lastTime;
            double rate = distCombined / elapsed;
            // Zero elapsed time gives Infinity or NaN. Such samples leave speed null, so they
            // never enter the window.
            if (!Double.isInfinite(rate) && !Double.isNaN(rate)) {
                speed = rate;
            }
        }

        Companion.getClass();
        long nowMs = this.lastTime;
        // lastTime is read here before it is updated below, so the check measures the gap since
        // the previous sample, not since this one.
        if (GraphicsUtils.isExpired(nowMs, 100L)) {
            ValueCallback fadeCallback = new ValueCallback(this, 6);
            SoundManager sm = (SoundManager) this.target.secondary;
            SoundPlayTask task = new SoundPlayTask(this.target, sm, this.target, this.index,
                0.0f, 0.0f, 1, 0, sm, fadeCallback);
            // After a gap the sound is played at volume 0. Clearing the window stops old speeds
            // from raising the volume when movement resumes.
            sm.executor.execute(task);

            // Reset the speed samples
            double[] arr = this.window.samples;
            Arrays.fill(arr, 0, arr.length, 0.0);
            this.window.count = 0;

            // Schedule cancel
            LevelProgress.scheduleDelayed(100L, new RetryAction(this, 0));
        }

        this.lastPosition = pos;
        this.lastTime = System.currentTimeMillis();
        Number currentValue = this.lastValue;

        if (currentValue != null) {
            int value = currentValue.intValue();
            if (speed != null) {
                this.window.push(speed);
                double sum = ArraysKt.average(this.window.samples);
                // Volume is the average of the samples times 600, capped at 1 and muted below 0.1.
                // For example, 0.0005 gives 0.3, 0.002 gives 1, and 0.0001 gives 0.
                float vol = (float) sum * 600;
                if (vol > 1.0f) vol = 1.0f;
                float finalVol = vol > 0.1 ? vol : 0.0f;

                SoundManager sm = (SoundManager) this.target.secondary;
                VolumeSetter volTask = new VolumeSetter(this.target, sm, this.target, value, finalVol, finalVol);
                sm.executor.execute(volTask);

                RingBuffer w = this.window;
                // Once more than 7 samples have been counted, a window average that maps below the
                // 0.1 threshold stops the stream instead of leaving it playing silently.
                if (w.count > 7) {
                    double sum2 = ArraysKt.average(w.samples);
                    if (sum2 * 600.0 < 0.1) {
                        this.cancel();
                    }
                }
            }
        }

        // A jump of more than 0.4 zoom units, e.g. over 400 px at zoom 1000, stops any current
        // stream and then posts the index to the target with 0.5 and 0.5.
        if (distCombined != null && distCombined > 0.4f) {
            if (this.lastValue != null) {
                this.cancel();
            }
            TaskHolder.postAsync(this.target, this.index, 0.5f, 0.5f);
        }
    }

    /**
     * Sends a stop task for the current stream to the executor, then clears the position and
     * stream. The next sample therefore starts with no speed. If no stream is set, it only clears
     * the position.
     */
    public final void cancel() {
        Number val = this.lastValue;
        if (val != null) {
            int value = val.intValue();
            SoundManager smgr = (SoundManager) this.target.secondary;
            smgr.executor.execute(new DeferredAction2(this.target, smgr, this.target, value));
        }
        this.lastPosition = null;
        this.lastValue = null;
    }

    /**
     * Stops the stream once more than 100 ms have passed since the last sample. Otherwise it
     * checks again in 100 ms, so steady samples keep putting the stop off.
     */
    public final void cancelDelayed() {
        long t = this.lastTime;
        Companion.getClass();
        if (GraphicsUtils.isExpired(t, 100L)) {
            this.cancel();
        } else {
            LevelProgress.scheduleDelayed(100L, new RetryAction(this, 1));
        }
    }
}
