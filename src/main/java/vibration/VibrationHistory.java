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

    /** Records the component's value at tick; a change of direction is a turning point. */
    public void put(int tick, double value) {
        boolean rising = value > this.lastValue;
        if (value != this.lastValue) {
            if (rising != this.increasing && this.directionTicks > 0) {
                this.previousExtremumTick = this.lastExtremumTick;
                this.lastExtremumTick = tick;
                // A turn soon after the previous one completes one vibration.
                if (this.hasExtremum && tick - this.previousExtremumTick <= getPeriodTicks()) {
                    this.vibrationCount++;
                }
                this.hasExtremum = true;
                this.extremumCount++;
                this.directionTicks = 0;
            }
            this.increasing = rising;
            this.directionTicks++;
        }
        this.lastValue = value;
    }

    /** True while the last turning point lies within a period of tick. */
    public boolean isVibrating(int tick) {
        return this.hasExtremum && tick - this.lastExtremumTick <= getPeriodTicks();
    }
}
