/*
 * Holds the state of one open swing for SensorTracker. It keeps a fixed direction, start stamps
 * and snapshot positions, plus the peak, settle timer and accumulated motion that update changes.
 */
package app.game;

import world.RingBuffer;

public final class ShakeTracker {
    public final float direction;
    public float peakDistance;
    public final int index;
    public final int capacity;
    public boolean reversed;
    public final long startTime;
    public float accumulatedDelta;
    public float maxAccumulated;
    public long lastPeakTime;
    public float peakValue;
    public long swingStartTime;

    public ShakeTracker(SensorTracker tracker, float direction) {
        SensorController controller = tracker.owner;
        int pendingCount = controller.pendingCount;
        RingBuffer buffer = tracker.recentDeltas;
        int bufferHead = buffer.head;
        long now = System.currentTimeMillis();

        this.direction = direction;
        this.peakDistance = 0.0f;
        this.index = pendingCount;
        // capacity holds the ring buffer's head position at swing start, and index holds the
        // controller's pendingCount.
        this.capacity = bufferHead;
        this.reversed = false;
        this.startTime = now;
        this.accumulatedDelta = 0.0f;
        this.maxAccumulated = 0.0f;
        this.lastPeakTime = now;
        this.peakValue = 0.0f;
        // Zero means the settle timer is not running; lastPeakTime starts at now, so the 600 ms
        // peak timeout counts from creation.
        this.swingStartTime = 0L;
    }
}
