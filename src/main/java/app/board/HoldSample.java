package app.board;

import com.solderio.global.VPos;

/**
 * The latest sample of a fling drag (TouchModeHandler's last mode): the finger position and the
 * time it was taken. Each drag step restarts it, so the next velocity covers only the latest step,
 * and TimeoutTask compares startTime to tell whether a newer step came since it was scheduled.
 */
public final class HoldSample {
    public VPos point;
    public long startTime;

    public HoldSample(VPos point, long startTime) {
        this.point = point;
        this.startTime = startTime;
    }
}
