/*
 * Turns a snapshot's value into the shared LevelHelper.rankings map and then recomputes the global
 * rank for the given helper and page index.
 */
package app.game;

import com.google.firebase.database.DataSnapshot;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Loads the page data, stores the rankings built from it and recomputes the global rank. */
public final class PageLoadAction implements Function0 {
    public final DataSnapshot pageSource;
    public final MainGameActivityHelper sharedHelper;
    public final int pageIndex;

    public PageLoadAction(DataSnapshot snapshot, MainGameActivityHelper sharedHelper, int index) {
        this.pageSource = snapshot;
        this.sharedHelper = sharedHelper;
        this.pageIndex = index;
    }

    @Override
    public final Object invoke() {
        Object value = pageSource.getValue();
        // A snapshot without a value clears rankings rather than keeping the previous page's map.
        if (value != null) {
            LevelHelper.rankings = LevelHelper.toIntKeyMap(value);
        } else {
            LevelHelper.rankings = null;
        }
        // This runs after rankings is assigned in either branch, so it sees this page's data or
        // null.
        LevelHelper.computeGlobalRank(sharedHelper, pageIndex);
        return Unit.INSTANCE;
    }
}
