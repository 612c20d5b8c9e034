/*
 * Collects render and simulation time between reports. When enough time has passed, it combines
 * them with the state's distance and rate samples, the global motion counters and the container's
 * smallest group index into one status line for a TutorialHandler. Each report zeroes the two time
 * totals and the counter slots, so each line covers only the time since the one before.
 */
package app.motion;

import aim.AimHelper;

import app.util2.CoreUtils;

import app.game.TutorialHandler;

import com.solderio.global.GraphicsUtils;

import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import physics.event.MotionCounters;
import physics.event.MotionStats;

public final class PerfStats {
    public long renderTime;
    public long simulationTime;
    /**
     * Starts at 0, so the first call to report always passes the time check.
     */
    public long lastReportTime;
    public final SimulationState state;

    public PerfStats(SimulationState state2) {
        this.state = state2;
    }

    public final long getSimulationTime() {
        return this.simulationTime;
    }

    public final void setSimulationTime(long value) {
        this.simulationTime = value;
    }

    // Builds a status line at most every 700 ms and resets the counters.
    public final void report(SimulatorScheduler simulatorScheduler, TutorialHandler handler) {
        Object obj;
        long lastReport = this.lastReportTime;
        if (System.currentTimeMillis() - lastReport > 700) {
            Paint paint = GraphicsUtils.sharedPaint;
            long elapsed = System.currentTimeMillis() - lastReport;
            String distanceText = CoreUtils.formatNumber(this.state.distance);
            double elapsedMillis = elapsed;
            // The total is divided by 1,000,000 and then by the elapsed milliseconds: 250,000,000
            // over 1,000 ms gives 0.25, the share of that span.
            String simulationText = CoreUtils.formatNumber((this.simulationTime / 1E06) / elapsedMillis);
            String renderText = CoreUtils.formatNumber(this.renderTime / 1E06 / elapsedMillis);
            String speedText = CoreUtils.formatNumber(ArraysKt.sum(this.state.rateWindow.samples));
            MotionCounters counters = MotionStats.counters;
            String frameText = StringsKt.padStart(String.valueOf(sumAndReset(counters.frameSamples)), 3, ' ');
            String moveText = StringsKt.padStart(String.valueOf(sumAndReset(counters.moveSamples)), 3, ' ');
            String tickText = StringsKt.padStart(String.valueOf(sumAndReset(counters.tickSamples)), 3, ' ');
            // Average complexity per count; because this is a double division, a zero count gives
            // NaN or Infinity instead of throwing.
            String maxFactorText = CoreUtils.formatNumber(((double) counters.complexityTotal) / counters.complexityCount);
            try {
                obj = simulatorScheduler.container.findSmallestGroupIndex();
            } catch (Throwable th) {
                obj = ResultKt.createFailure(th);
            }
            Throwable error = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
            if (error != null) {
                Log.w("SOLDERIO", "forReadSafe, " + error.getMessage());
            }
            Integer num = (Integer) (obj instanceof Result.Failure ? null : obj);
            // A failed lookup is logged and shown as -2, so the report still goes out.
            int intValue = num != null ? num.intValue() : -2;
            String totalText = distanceText + ", dr " + simulationText + ", si " + renderText + ", st " + speedText + ",f " + frameText
                    + ", m " + moveText + ",t " + tickText + ",cmx " + maxFactorText + ",age " + intValue;
            this.simulationTime = 0;
            this.renderTime = 0;
            // The window restarts only after the line is built, and the handler is called last,
            // with the counters already reset.
            this.lastReportTime = System.currentTimeMillis();
            handler.invoke(totalText);
        }
    }

    /**
     * Returns the sum of the helper's values as longs and sets every slot to 0 while keeping the
     * list's size: [3, 4, 5] gives 12 and leaves [0, 0, 0].
     */
    public static final long sumAndReset(AimHelper aimHelper) {
        ArrayList values = aimHelper.values;
        Iterator it = values.iterator();
        long total = 0;
        while (it.hasNext()) {
            total += ((Number) it.next()).longValue();
        }
        int size = values.size();
        for (int i = 0; i < size; i++) {
            values.set(i, 0L);
        }
        return total;
    }
}
