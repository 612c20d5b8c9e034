/*
 * Three callbacks chosen by mode. Mode 0 handles a tap on a solution button: it logs the click,
 * shows the solution, clears the UI controls, and moves the button's items and the button into the
 * HUD. When Drive access is granted, it also reads the level's solutions node from Firebase
 * Realtime Database and hands the result through SuccessForwarder and GameFlowCallback to a
 * TutorialAction. Modes 1 and 2 each map a Long count to one less. Mode 1 does so after reporting
 * give-up attempts, and mode 2 after deleting the level's state stat entry.
 */
package app.game;

import com.solderio.global.LevelSession;
import com.google.android.gms.tasks.Task;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import com.google.firebase.database.FirebaseDatabase;
import kotlin.text.StringsKt;
import app.hint.OvalButton;
import com.solderio.DriveSyncKt;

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
     * Fixes mode 1, whereas the three-argument constructor takes the mode as given.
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
                    OvalButton solution = (OvalButton) value;
                    LevelSession level = this.level;
                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    analytics.logEvent("clicked_author_solution", new BundleFiller(analytics, 9));
                    String solutionId = this.solutionId;
                    ResultActionKt.showSolution(level, solutionId, solution, null);
                    level.setUiControls(null);
                    List results = solution.items;
                    // A non-null results list replaces level.hudItems. The solution is appended
                    // after that in either case.
                    if (results != null) {
                        level.hudItems = results;
                    }
                    level.hudItems = CollectionsKt.plus((Iterable) level.hudItems, solution);
                    MainGameActivityHelper game = level.host;
                    if (DriveSyncKt.isDriveAccessGranted(game)) {
                        String name = level.levelName();
                        TutorialAction replicatorCallback = new TutorialAction(level, solution, solutionId);
                        // The path is the level prefix, "/", the level name without a trailing
                        // ".ps", then "/solutions". For example, "bridge.ps" gives the prefix
                        // followed by "/bridge/solutions".
                        Task task = FirebaseDatabase.getInstance().getReference(LevelHelper.levelPrefix(game, false) + "/"
                                + StringsKt.removeSuffix(name, ".ps") + "/solutions").get();
                        GameFlowCallback success = new GameFlowCallback(2, game, replicatorCallback);
                        task.addOnSuccessListener(new SuccessForwarder(success, 9));
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    long longValue = (Long) value;
                    LevelHelper.reportGaveUpAttempts(this.level, this.solutionId);
                    long nextId = longValue - 1L;
                    // The result is floored at zero, so 3 gives 2 and 0 gives 0.
                    return nextId < 0L ? 0L : nextId;
                }
            default:
                {
                    long longValue = (Long) value;
                    LevelHelper.deleteEntry(LevelHelper.buildStateStatKey(this.level.host, this.solutionId));
                    // The result is not floored, so 0 gives -1.
                    return longValue - 1L;
                }
        }
    }
}
