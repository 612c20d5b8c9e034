/*
 * Turns a stream of one-axis sensor readings into swing gestures. update normalizes each reading
 * against baseline and the controller's lastValue and stores it in history at the pendingCount
 * slot. It then runs a state machine: with no swing open a strong sample opens a ShakeTracker, and
 * an open swing follows peaks and accumulated motion until endSwing closes it. A swing that peaks
 * strongly soon after starting posts a DispatchAction to the main thread.
 */
package app.game;

import com.solderio.LevelInfo;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import app.motion.Simulator;
import app.game.ColorPalette;
import app.serial.support.CloseUtils;
import world.RingBuffer;

import java.util.ArrayList;

public class SensorTracker {
    public final SensorController owner;
    /**
     * update writes at controller.pendingCount, so that index must stay within 0..499.
     */
    public final float[] history;
    public final RingBuffer recentDeltas;
    public float baseline;
    /**
     * Multiplies the normalized sample. ShakeOptionHandler negates it to invert the axis, and
     * tuning saves it as the axis sign, with baseline saved as the axis average.
     */
    public float sensitivity;
    public boolean wasStill;
    public ShakeTracker currentSwing;
    public ShakeTracker lastSwing;
    public Long lastStillTime;

    public SensorTracker(SensorController owner) {
        this.owner = owner;
        this.history = new float[500];
        this.recentDeltas = new RingBuffer(50);
        this.sensitivity = 1.0f;
        this.wasStill = true;
    }

    /**
     * Returns lowBound / 10000 × 60 × (0.25 / speed)² times the level's sensor limit coefficient,
     * which is 1 when unset; speed is floored at 0.1. For example, speed 0.5 and lowBound 10000
     * give 1 × 60 × 0.25 = 15.
     */
    public double computeStrength() {
        MainGameActivityHelper ctx = this.owner.app;
        Simulator loop = ctx.gameLoop;
        if (loop == null) {
            loop = null;
        }
        double speed = loop.state.targetSpeed;
        if (speed < 0.1) {
            speed = 0.1;
        }
        double num = 0.25 / speed;
        double squared = num * num;
        loop = ctx.gameLoop;
        if (loop == null) {
            loop = null;
        }
        double factor = loop.scheduler.container.lowBound;
        double scaleFactor = (factor / 10000.0) * (squared * 60.0);

        LevelSession session = ctx.gameStore;
        if (session == null) {
            session = null;
        }
        LevelInfo info = session.levelInfo;
        if (info == null) {
            info = null;
        }
        Float coef = info.getSensorLimitCoef();
        double dynamicCoef = 1.0f;
        if (coef != null) {
            dynamicCoef = coef;
        }
        double finalStrength = scaleFactor * dynamicCoef;

        ArrayList palette = ColorPalette.palette;
        return finalStrength * 1.0f;
    }

    public final void update(float value) {
        float scaledDelta;
        SensorController controller = this.owner;
        float[] myHistory = this.history;
        int pendingIdx = controller.pendingCount;
        float lastVal = controller.lastValue;

        // A zero lastValue would divide by zero, so the sample counts as no motion.
        if (lastVal == 0.0f) {
            scaledDelta = 0.0f;
        } else {
            float delta = value - this.baseline;
            double ratio = delta / lastVal;

            // Clamped to [-1, 1]: baseline 0.2, reading 1.0 and lastValue 0.5 give 0.8 / 0.5 =
            // 1.6, which becomes 1 before sensitivity and sensorScale apply.
            if (ratio >= 0.0) {
                if (ratio > 1.0) ratio = 1.0;
            } else {
                if (ratio < -1.0) ratio = -1.0;
            }

            scaledDelta = ((float) ratio) * this.sensitivity * CloseUtils.sensorScale;
        }
        myHistory[pendingIdx] = scaledDelta;

        float currentDelta = value - this.baseline;
        float absDelta = Math.abs(currentDelta);
        // This reads back the value just written, the absolute normalized sample; above 0.2 counts
        // as moving.
        float historicalDelta = Math.abs(this.history[controller.pendingCount]);
        boolean isMovingThreshold = historicalDelta > 0.2f;

        ShakeTracker swing = this.currentSwing;
        if (swing != null) {
            float currentSign = Math.signum(currentDelta);
            boolean directionMatches = (currentSign == swing.direction);
            
            if (!directionMatches) {
                swing.reversed = true;
            }

            // A sample is settling when its raw distance is under a fifth of the swing's peak
            // distance, or when the normalized sample is not moving.
            boolean barelyMoving = (absDelta < swing.peakDistance * 0.2f) || !isMovingThreshold;
            
            // No new peak for 600 ms closes the swing; lastPeakTime starts at creation, so this
            // also ends a swing that never peaks.
            if (GraphicsUtils.isExpired(swing.lastPeakTime, 600L)) {
                this.endSwing();
            } else {
                float accumSign = Math.signum(swing.accumulatedDelta);
                if (accumSign == swing.direction) {
                    // A reversed swing that keeps settling for 100 ms closes; any other sample
                    // stops that wait by zeroing swingStartTime.
                    if (!swing.reversed || !barelyMoving) {
                        swing.swingStartTime = 0L;
                    } else {
                        if (swing.swingStartTime == 0L) {
                            swing.swingStartTime = System.currentTimeMillis();
                        }
                        if (GraphicsUtils.isExpired(swing.swingStartTime, 100L)) {
                            this.endSwing();
                        }
                    }
                } else {
                    // Once the accumulated motion has turned against the swing, settling closes
                    // it, and so does a magnitude above the largest reached along the swing.
                    if (barelyMoving) {
                        this.endSwing();
                    } else {
                        float acc = Math.abs(swing.accumulatedDelta);
                        float maxAcc = swing.maxAccumulated;
                        if (acc > maxAcc * 1.0f) {
                            this.endSwing();
                        }
                    }
                }
            }
        } else if (isMovingThreshold) {
            boolean startTrigger = historicalDelta > 0.3;
            if (!startTrigger) {
                // A weaker movement starts a swing only once the device has been still for a while
                if (this.wasStill) {
                    Long lastStill = this.lastStillTime;
                    if (lastStill != null && GraphicsUtils.isExpired(lastStill, 100L)) {
                        startTrigger = true;
                    }
                }
            }
            if (startTrigger) {
                float newSign = Math.signum(currentDelta);
                this.currentSwing = new ShakeTracker(this, newSign);
            }
        }

        // lastStillTime is stamped only on the move-to-still transition, so it marks when the
        // stillness began.
        if (historicalDelta < 0.2) {
            if (!this.wasStill) {
                this.lastStillTime = System.currentTimeMillis();
            }
            this.wasStill = true;
        } else {
            this.wasStill = false;
        }

        swing = this.currentSwing;
        if (swing != null) {
            // Besides these time checks (700 ms since the controller's last dispatch, 100 ms since
            // the swing began, and the 600 ms window from its start), the peak must exceed 0.7 and
            // the simulation must not be idle. The stamp on controller.lastTime then spaces out
            // later dispatches.
            if (GraphicsUtils.isExpired(controller.lastTime, 700L) &&
                GraphicsUtils.isExpired(swing.startTime, 100L) &&
                GraphicsUtils.isElapsedWithin(600, swing.startTime)) {
                
                if (swing.peakValue > 0.7f) {
                    Simulator loop = controller.app.gameLoop;
                    if (loop == null) {
                        loop = null;
                    }
                    if (!loop.idle) {
                        MainGameActivityHelper activeGame = LevelProgress.activeGame;
                        if (activeGame == null) {
                            activeGame = null;
                        }
                        activeGame.postOnMain(new DispatchAction(10, this, swing));
                        controller.lastTime = System.currentTimeMillis();
                    }
                }
            }

            float currentSign = Math.signum(currentDelta);
            boolean dirMatch = (currentSign == swing.direction);
            if (dirMatch) {
                // Peaks follow the raw distance; the normalized value at that peak becomes
                // peakValue for the dispatch test.
                if (absDelta > swing.peakDistance) {
                    GraphicsUtils.isExpired(swing.startTime, 300L);
                    swing.peakValue = historicalDelta;
                    swing.peakDistance = absDelta;
                    swing.lastPeakTime = System.currentTimeMillis();
                }
            }

            // Motion accumulates at ten times the raw delta, while maxAccumulated grows only from
            // samples in the swing's direction.
            swing.accumulatedDelta += currentDelta * 10.0f;
            float sign2 = Math.signum(currentDelta);
            if (sign2 == swing.direction) {
                float maxAcc = swing.maxAccumulated;
                float absAcc = Math.abs(swing.accumulatedDelta);
                if (maxAcc < absAcc) {
                    maxAcc = absAcc;
                }
                swing.maxAccumulated = maxAcc;
            }
        } else {
            // With no open swing, including one closed earlier in this call, the history slot is
            // reset to 0 and the overridable onReset hook, empty here, runs.
            float[] hist = this.history;
            int idx = controller.pendingCount;
            hist[idx] = 0.0f;
            this.onReset();
        }

        Logger.Companion.getClass();
        boolean isEnabled = LoggerCompanion.isEnabled();
        // Raw deltas go into the 50-slot ring buffer only while Logger is enabled and the
        // normalized sample exceeds 0.1.
        if (isEnabled && historicalDelta > 0.1) {
            this.recentDeltas.push(currentDelta);
        }
    }

    public void onReset() {
    }

    public final void endSwing() {
        ShakeTracker current = this.currentSwing;
        if (current != null) {
            System.currentTimeMillis();
        }
        this.lastSwing = this.currentSwing;
        this.currentSwing = null;
    }
}
