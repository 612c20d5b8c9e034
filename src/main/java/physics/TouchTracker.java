/*
 * Tracks a particle's recent touches and its three vibration histories for the freeze logic in
 * ObjectGroup. contacted is computed once, at construction, from the owner's pairs. recordTouch
 * remembers up to three touching ids within a time window measured in ticks. reset restarts every
 * history at the current tick; tick itself is not advanced here.
 */
package physics;

import app.core.MultiAdapter;
import vibration.VibrationHistory;
import world.LoggerHolder;
import world.PhysParam;

import java.util.ArrayList;

public final class TouchTracker {
    public final Particle owner;
    public boolean contacted;
    public int changeTick;
    public Long firstId;
    public Long secondId;
    public Long thirdId;
    public int lastTick;
    public int tick;
    public final VibrationHistory historyA;
    public final VibrationHistory historyB;
    public final VibrationHistory historyC;
    /**
     * The same three objects as historyA to historyC, kept in an array so they can be iterated.
     */
    public final VibrationHistory[] histories;

    public TouchTracker(Particle owner) {
        this.owner = owner;
        this.contacted = this.computeContacts();
        VibrationHistory[] historiesNew = new VibrationHistory[]{new VibrationHistory(), new VibrationHistory(), new VibrationHistory()};
        this.historyA = historiesNew[0];
        this.historyB = historiesNew[1];
        this.historyC = historiesNew[2];
        this.histories = historiesNew;
    }

    /**
     * A pair counts as attached when it is fixed or when its second body has a shape. One attached
     * pair is enough, and no pairs means false.
     */
    public final boolean computeContacts() {
        boolean newValue = false;

        ArrayList<ItemPair> glues = this.owner.pairs;
        if (!glues.isEmpty()) {
            for (ItemPair it : glues) {
                boolean isAttached;
                if (!it.isFixed() && it.second.shape == null) {
                    isAttached = false;
                } else {
                    isAttached = true;
                }

                if (isAttached) {
                    newValue = true;
                    break;
                }
            }
        }

        return newValue;
    }

    /**
     * Inside the window from lastTick, a touch by an id already stored only moves lastTick. For
     * example, with lastTick 10, a window of 5 and tick 14, a known id returns early; at tick 15
     * it is stored again as a new touch.
     */
    public final void recordTouch(Particle other) {
        double currentTick = this.tick;
        double touchWindowEnd = this.lastTick + PhysParam.vibrationTouchHist.value;
        long id = other.id;
        // a repeated touch by a known object only extends the touch
        if (currentTick < touchWindowEnd) {
            // The Long is unboxed, so ids are compared by value, not by reference.
            if (this.firstId != null && this.firstId == id) {
                this.lastTick = this.tick;
                return;
            }
            if (this.secondId != null && this.secondId == id) {
                this.lastTick = this.tick;
                return;
            }
            if (this.thirdId != null && this.thirdId == id) {
                this.lastTick = this.tick;
                return;
            }
        }

        // Fills the first empty slot. Once all three are used, each new touch overwrites thirdId,
        // so firstId and secondId stay fixed.
        if (this.firstId == null) {
            this.firstId = id;
        } else if (this.secondId == null) {
            this.secondId = id;
        } else {
            this.thirdId = id;
        }

        this.changeTick = this.tick;
        this.lastTick = this.tick;
    }

    /**
     * Clears each history's extremum and vibration counters and restarts it at the current tick.
     * changeTick is set to 0 while the stored ids and lastTick are kept.
     */
    public final void reset() {
        MultiAdapter logger = LoggerHolder.logger;

        for (VibrationHistory history : this.histories) {
            int vibrationHistoryTick = this.tick;
            history.increasing = false;
            history.lastExtremumTick = 0;
            history.hasExtremum = false;
            history.previousExtremumTick = 0;
            history.extremumCount = 0;
            history.directionTicks = 0;
            history.startTick = vibrationHistoryTick;
            history.vibrationCount = 0;
        }

        this.changeTick = 0;
    }
}
