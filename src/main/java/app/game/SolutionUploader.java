package app.game;

import com.solderio.global.LevelSession;
import com.google.android.gms.tasks.Task;

import java.util.List;

import base.Done;
import collections.Lists;
import kotlin.jvm.functions.Function1;
import tasks.SuccessAdapter;
import text.Strings;
import ui.Element;
import app.util3.Helpers;

/**
 * Mode 0 opens a solution element and syncs it. Mode 1 removes a solution and returns a
 * decremented count clamped at 0. Any other mode deletes the solution reference and decrements
 * without a clamp.
 */
public final class SolutionUploader implements Function1 {
    public final int mode;
    public final LevelSession level;
    public final String solutionId;

    public SolutionUploader(int mode, LevelSession level, String solutionId) {
        this.mode = mode;
        this.level = level;
        this.solutionId = solutionId;
    }

    /**
     * This constructor always selects mode 1.
     */
    public SolutionUploader(LevelSession level, String solutionId) {
        this.mode = 1;
        this.solutionId = solutionId;
        this.level = level;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                {
                    Element solution = (Element) value;
                    LevelSession level = this.level;
                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    analytics.log("clicked_author_solution", new EventParams(analytics, 9));
                    String solutionId = this.solutionId;
                    Helpers.openSolution(level, solutionId, solution, null);
                    level.showDialog(null);
                    List results = solution.elements;
                    // A non-null results list replaces level.elements. The solution is appended
                    // after that in either case.
                    if (results != null) {
                        level.elements = results;
                    }
                    level.elements = Lists.plus((Iterable) level.elements, solution);
                    MainGameActivityHelper game = level.game;
                    // The fetch only runs when sync is enabled and the user is signed in. The path
                    // is the root path, then the level name without ".ps", then "/solutions".
                    if (game.syncEnabled && game.isSignedIn()) {
                        String name = level.levelName();
                        EventCallback replicatorCallback = new EventCallback(level, solution, solutionId);
                        boolean enabled = DriveSync.enabled;
                        Task task = Helpers.storage().child(DriveSync.rootPath(game, false) + "/"
                                + Strings.removeSuffix(name, ".ps") + "/solutions").fetch();
                        TaskHandler success = new TaskHandler(2, game, replicatorCallback);
                        task.addOnSuccessListener(new SuccessAdapter(success, 9));
                    }
                    return Done.VALUE;
                }
            case 1:
                {
                    long longValue = (Long) value;
                    LevelHelper.reportGaveUpAttempts(this.level, this.solutionId);
                    long nextId = longValue - 1L;
                    // A count of 0 becomes -1 and is clamped back to 0.
                    return nextId < 0L ? 0L : nextId;
                }
            default:
                {
                    long longValue = (Long) value;
                    LevelHelper.deleteEntry(LevelHelper.buildStateStatKey(this.level.host, this.solutionId));
                    // There is no clamp here, so a count of 0 yields -1.
                    return longValue - 1L;
                }
        }
    }
}
