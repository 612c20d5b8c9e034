package vibration;

/**
 * Turning points of one velocity component of a body, tick by tick. A body whose components keep
 * turning within a period is vibrating in place, which freeze detection looks for.
 */
public final class VibrationHistory {
    public boolean increasing;
    public int lastExtremumTick;
    public boolean hasExtremum;
    public int previousExtremumTick;
    public int extremumCount;
    public int directionTicks;
    public int startTick;
    public int vibrationCount;
    public double lastValue;

    /** Ticks within which two turning points count as one vibration. */
    public static int getPeriodTicks() {
        return 10;
    }

    /**
     * Records the component's velocity at tick. A change of its sign is a turning point: the body
     * reverses its motion there, an extremum of its position. A turn within a period of the previous
     * one counts one vibration; a turn after a longer move starts a new episode (startTick) with the
     * count back at 0, so a body swinging or bouncing through long moves never counts as vibrating.
     * A component at rest (0, where friction stopped it) turns in place at every tick.
     */
    public void put(int tick, double value) {
        boolean rising = value > 0.0;
        if (value == 0.0 || rising != this.increasing && this.directionTicks > 0) {
            this.previousExtremumTick = this.lastExtremumTick;
            this.lastExtremumTick = tick;
            if (this.hasExtremum && tick - this.previousExtremumTick <= getPeriodTicks()) {
                this.vibrationCount++;
            } else {
                this.startTick = tick;
                this.vibrationCount = 0;
            }
            this.hasExtremum = true;
            this.extremumCount++;
            this.directionTicks = 0;
        }
        if (value != 0.0) {
            this.increasing = rising;
            this.directionTicks++;
        }
        this.lastValue = value;
    }

    /**
     * True while the body vibrates in place along this component: its last turn came within a
     * period of the one before and lies within a period of tick.
     */
    public boolean isVibrating(int tick) {
        return this.hasExtremum && this.vibrationCount > 0 && tick - this.lastExtremumTick <= getPeriodTicks();
    }
}
