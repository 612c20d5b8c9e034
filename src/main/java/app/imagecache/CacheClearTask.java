/*
 * A Function0 callback that runs one LevelList action chosen by kind and always returns
 * Unit.INSTANCE. Kind 0 refreshes level state, kind 2 resets the level session, and every value
 * other than 0, 1 and 2 clears the pending levels.
 */
package app.imagecache;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import app.game.LevelHelper;
import app.game.Logger;

import java.util.List;

public final class CacheClearTask implements Function0 {
    /**
     * Fixed at construction; it picks the branch that invoke runs.
     */
    public final int kind;

    public final LevelList owner;

    public CacheClearTask(LevelList listWithCallbacks, int kind) {
        this.kind = kind;

        this.owner = listWithCallbacks;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LevelList levelList = this.owner;
                // Level states are updated before visibleLevelsCache is set to null, and the rank
                // fetch for the context's host comes last.
                levelList.updateLevelStates();

                levelList.visibleLevelsCache = null;
                LevelHelper.fetchRank(levelList.context.host);
                return Unit.INSTANCE;
            case 1:
                Logger log = this.owner.getLogger();
                return Unit.INSTANCE;
            case 2:
                // A static helper on LevelList that is given the owner as its argument.
                LevelList.resetLevelSession(this.owner);
                return Unit.INSTANCE;
            default:
                List empty = CollectionsKt.emptyList();
                LevelList levelList1 = this.owner;
                // The new-level notice is removed, then the thumbnail of the level just left is
                // renewed (startLevel skipped it while the notice was due).
                levelList1.pendingLevels = empty;
                LevelList.invalidateCurrentLevel(levelList1);
                return Unit.INSTANCE;
        }
    }
}
