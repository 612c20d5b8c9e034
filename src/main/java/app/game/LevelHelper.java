/*
 * Builds Realtime Database paths for per-level statistics and writes gave-up counts, solutions,
 * user-state labels and ranks through FirebaseDatabase. Counts such as attempts, seconds and
 * completed levels are mapped to the largest entry at or below them in a fixed ascending list, so
 * nearby values share one path. Each counter update follows one pattern: get the node, then hand
 * the finished read and the node to CounterWriter with a per-purpose handler. rankings caches the
 * ranking table for computeGlobalRank, and currentRank depends on LevelProgress.activeGame being
 * set.
 */
package app.game;

import app.cache.CacheKey;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solderio.global.AppData;
import com.solderio.global.LevelHolder;
import com.solderio.global.LevelSession;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public abstract class LevelHelper {
    /**
     * Ranking table keyed by point totals. While it is null, computeGlobalRank does nothing and
     * fetchRank reads the "ranking" node instead.
     */
    public static LinkedHashMap rankings;

    /**
     * Ascending rank steps for currentRank; because of the gap after 4, five completed levels
     * still rank 4.
     */
    public static final List levelSteps = CollectionsKt.listOf(new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(6), Integer.valueOf(8), Integer.valueOf(10)});

    public static volatile boolean initialized;

    /**
     * Backed by a single-thread executor, so coroutines launched by loadRanking run their code on
     * one shared thread.
     */
    public static final ExecutorCoroutineDispatcher dispatcher = ExecutorsKt.from(Executors.newSingleThreadExecutor());

    public static final void checkLastAttempts(LevelSession session) {
        if (session.host.isTestBuild) {
            return;
        }
        AppData.LevelContext levels;
        levels = session.levelContext();
        // Only a level not yet passed and played without hints counts, and one with 0 attempts
        // counts only if it has a saved level.
        if (!levels.isPassed() && levels.getNumHintsUsed() == 0) {
            int i;
            if (levels.getAttemptsNum() == 0) {
                if (levels.getSavedLevel() == null) {
                    return;
                }
            }
            Number val = session.levelContext().getLastAttemptsNumInStat();
            // An earlier recorded count i is compared, bucket against bucket, with the current
            // count under the plain path. Under the rank path the comparison happens only if the
            // rank has not moved since that record was made.
            if (val != null) {
                i = ((Number) val).intValue();
                // The stored "completed" count is the rank at the last update (TutorialHandler).
                Integer rankAtLastUpdate = session.levelContext().getNumCompleWhenLastUpdate();
                LevelHelper.reportGaveUpIfChanged(i, session, null);
                int rank = LevelHelper.currentRank();
                if (rankAtLastUpdate != null && rank == rankAtLastUpdate.intValue()) {
                    LevelHelper.reportGaveUpIfChanged(i, session, LevelHelper.rankString());
                }
            } else {
                // With no earlier record, the current attempts are reported under both the plain
                // path and the current rank's path.
                LevelHelper.reportGaveUpAttempts(session, null);
                LevelHelper.reportGaveUpAttempts(session, LevelHelper.rankString());
            }
        }
    }

    public static final CacheKey buildAttemptsKey(MainGameActivityHelper app, String level, String key, int x, String levelKey) {
        String prefix = LevelHelper.levelPrefix(app, true);
        if (levelKey == null) {
            levelKey = "";
        }
        String stripSuffix = StringsKt.removeSuffix(key, ".ps");
        // attempt buckets: every value up to 20, then coarser steps
        List list = CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(new IntRange(0, 20), RangesKt.step(new IntRange(21, 40), 2)),
                RangesKt.step(new IntRange(41, 80), 4)), RangesKt.step(new IntRange(81, 1600), 8)));
        Integer bucket = null;
        // Scans from the end for the first value at or below x. x=28 gives 27, x=50 gives 49 and
        // x=5000 gives 1593; a negative x matches nothing and becomes 0.
        ListIterator it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            Object value = it.previous();
            if (((Number) value).intValue() <= x) {
                bucket = (Integer) value;
                break;
            }
        }
        // Example: prefix "levels", null levelKey, key "12.ps", level "gaveup" and x=28 give
        // "levels/12/gaveup/27".
        String path = prefix + levelKey + "/" + stripSuffix + "/" + level + "/" + (bucket != null ? bucket.intValue() : 0);
        return new CacheKey(path, 1);
    }

    public static CacheKey buildStateKey(LevelHolder holder, String name, String levelKey, String suffix, int flags) {
        // Flag bit 4 asks for the test prefix, which levelPrefix grants only on a developer
        // device, and bit 8 drops suffix; flags 12 does both.
        boolean useTestLevels = (flags & 4) != 0;
        if ((flags & 8) != 0) {
            suffix = null;
        }
        String prefix = LevelHelper.levelPrefix(holder, useTestLevels);
        String path = prefix + (suffix == null ? "" : suffix) + "/" + StringsKt.removeSuffix(levelKey, ".ps") + "/" + name;
        return new CacheKey(path, 1);
    }

    public static final void reportGaveUpAttempts(LevelSession session, String levelKey) {
        // The key uses the current attempt count; the node is read, and the result goes to
        // CounterWriter with 1 and TutorialHandler(session, 12).
        CacheKey cacheKey = LevelHelper.buildAttemptsKey(session.host, "gaveup", session.levelName(), session.levelContext().getAttemptsNum(), levelKey);
        TutorialHandler handler = new TutorialHandler(session, 12);
        DatabaseReference node = FirebaseDatabase.getInstance().getReference(cacheKey.key);
        node.get().addOnCompleteListener(new CounterWriter(1, handler, node));
    }

    public static final void reportGaveUpIfChanged(int x, LevelSession session, String levelKey) {
        CacheKey cacheKey = LevelHelper.buildAttemptsKey(session.host, "gaveup", session.levelName(), x, levelKey);
        // Writes only when x and the current attempts fall in different buckets. x=28 with 27
        // attempts maps both to 27, so nothing happens; x=28 with 30 attempts maps to 27 versus
        // 29, so the node for x's bucket is read.
        if (!cacheKey.equals(LevelHelper.buildAttemptsKey(session.host, "gaveup", session.levelName(), session.levelContext().getAttemptsNum(), levelKey))) {
            SolutionUploader uploader = new SolutionUploader(session, levelKey);
            DatabaseReference node = FirebaseDatabase.getInstance().getReference(cacheKey.key);
            node.get().addOnCompleteListener(new CounterWriter(1, uploader, node));
        }
    }

    public static final void reportGaveUp(int x, LevelSession session, String levelKey) {
        // Same as reportGaveUpAttempts but bucketed by the given x, with TutorialHandler code 13
        // and no comparison.
        CacheKey cacheKey = LevelHelper.buildAttemptsKey(session.host, "gaveup", session.levelName(), x, levelKey);
        TutorialHandler handler = new TutorialHandler(session, 13);
        DatabaseReference node = FirebaseDatabase.getInstance().getReference(cacheKey.key);
        node.get().addOnCompleteListener(new CounterWriter(1, handler, node));
    }

    public static void deleteEntry(CacheKey key) {
        // Same read-then-CounterWriter pattern, with a DebugActionTask(3) wrapped in a
        // MappingFunction as the handler.
        DebugActionTask task = new DebugActionTask(3);
        MappingFunction forwarder = new MappingFunction(0, task);
        DatabaseReference node = FirebaseDatabase.getInstance().getReference(key.key);
        node.get().addOnCompleteListener(new CounterWriter(1, forwarder, node));
    }

    public static final String levelPrefix(LevelHolder holder, boolean useTestLevels) {
        // The cast requires a MainGameActivityHelper, or a ClassCastException follows; test paths
        // need both a developer device and useTestLevels.
        if (((MainGameActivityHelper) holder).isDeveloperDevice() && useTestLevels) {
            return "testLevels/testLevels";
        }
        return "levels";
    }

    public static final String rankString() {
        return String.valueOf(currentRank());
    }

    // largest level step not above the number of completed levels
    public static final int currentRank() {
        MainGameActivityHelper app = com.solderio.global.LevelProgress.activeGame;
        // Needs LevelProgress.activeGame to be set.
        int completed = app.worldList.countFlaggedLevels();
        List steps = LevelHelper.levelSteps;
        Integer step = null;
        // Examples: 5 completed gives 4, 12 gives 10, and 0 matches no step, so the result is 1.
        ListIterator iterator = steps.listIterator(steps.size());
        while (iterator.hasPrevious()) {
            Object value = iterator.previous();
            if (((Number) value).intValue() <= completed) {
                step = (Integer) value;
                break;
            }
        }
        if (step != null) {
            return step;
        }
        return 1;
    }

    public static final CacheKey buildTimeKey(MainGameActivityHelper app, String key, int seconds, String levelKey) {
        String prefix = LevelHelper.levelPrefix(app, true);
        if (levelKey == null) {
            levelKey = "";
        }
        String stripSuffix = StringsKt.removeSuffix(key, ".ps");
        // time buckets in seconds, coarser for longer times
        List list = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.plus(RangesKt.step(new IntRange(0, 60), 5),
                RangesKt.step(new IntRange(65, 180), 8)), RangesKt.step(new IntRange(190, 360), 15)),
                RangesKt.step(new IntRange(380, 15000), 30));
        Integer bucket = null;
        // 62 s gives 60, 70 gives 65, 200 gives 190 and 20000 gives 14990; a negative value gives
        // 0, and the path ends "/time/<bucket>".
        ListIterator it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            Object value = it.previous();
            if (((Number) value).intValue() <= seconds) {
                bucket = (Integer) value;
                break;
            }
        }
        String path = prefix + levelKey + "/" + stripSuffix + "/time/" + (bucket != null ? bucket.intValue() : 0);
        return new CacheKey(path, 1);
    }

    public static final LinkedHashMap toIntKeyMap(Object value) {
        LinkedHashMap map = toKeyMap(value);
        // Sized n/0.75+1 so every entry fits without a resize at the default load factor.
        LinkedHashMap result = new LinkedHashMap<>((int) (map.size() / 0.75f + 1.0f));
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Each value's text is parsed as an int, and a non-numeric value throws
            // NumberFormatException.
            result.put(entry.getKey(), Integer.parseInt(entry.getValue().toString()));
        }
        return result;
    }

    public static final LinkedHashMap toKeyMap(Object value) {
        // Map form needs String keys that hold integers; anything else throws ClassCastException
        // or NumberFormatException.
        if (value instanceof Map) {
            Map map = (Map) value;
            LinkedHashMap result = new LinkedHashMap<>((int) (map.size() / 0.75f + 1.0f));
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                result.put(Integer.parseInt(key), entry.getValue());
            }
            return result;
        }
        if (!(value instanceof List)) {
            // A value that is neither Map nor List fails with its text as the message, and a null
            // value throws NullPointerException from toString.
            throw new IllegalStateException(value.toString());
        }
        // list form: the index becomes the key, null slots are skipped
        ArrayList<Pair> pairs = new ArrayList<>();
        int index = 0;
        // The index also advances past nulls, so [a, null, c] becomes {0=a, 2=c}.
        for (Object item : (Iterable) value) {
            if (item != null) {
                Integer key = index;
                pairs.add(new Pair(key, item));
            }
            index++;
        }
        int capacity = (int) (pairs.size() / 0.75f + 1.0f);
        // Never below the default capacity of 16.
        LinkedHashMap result = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Pair pair : pairs) {
            result.put(pair.getFirst(), pair.getSecond());
        }
        return result;
    }

    public static final void saveSolution(LevelSession session, List commands, int updateVersion, String actions, int mirrorIndex) {
        MainGameActivityHelper app = session.host;
        // Each call writes a fresh child named after the current millis and mirrorIndex, so saves
        // do not overwrite each other unless both match.
        DatabaseReference node = FirebaseDatabase.getInstance().getReference(LevelHelper.levelPrefix(app, true) + "/" + StringsKt.removeSuffix(session.levelName(), ".ps") + "/solutions/" + System.currentTimeMillis() + "_" + mirrorIndex);
        // Each child is a separate setValue write.
        node.child("objs").setValue(commands);
        node.child("attempts").setValue(Integer.valueOf(app.appData().forLevel(session.levelName()).getAttemptsNum()));
        node.child("time").setValue(Integer.valueOf(app.appData().forLevel(session.levelName()).getTimeSpentSec()));
        node.child("numObjs").setValue(Integer.valueOf(commands.size()));
        node.child("version").setValue(Integer.valueOf(updateVersion));
        if (actions != null) {
            Boolean promptHelp = app.appData().isPromptHelp();
            // isHelpShown is true only when isPromptHelp returns false; null or true both give
            // false.
            node.child("isHelpShown").setValue(Boolean.valueOf(promptHelp != null && !promptHelp.booleanValue()));
            node.child("minSpeed").setValue(session.getSimulation().state.minSpeed);
            node.child("maxSpeed").setValue(session.getSimulation().state.maxRate);
            // Date.toString formats in the device's default time zone.
            node.child("date").setValue(new Date().toString());
            node.child("actions").setValue(actions);
        }
    }

    public static final void loadRanking() {
        if (!LevelHelper.initialized) {
            // Guarded only by initialized, which this method does not set, so each call made while
            // it is false launches another ConnectivityProbe.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(LevelHelper.dispatcher.plus(HttpFetchKt.scope)), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectivityProbe(null));
        }
    }

    public static final void computeGlobalRank(MainGameActivityHelper gameApp, int userPoints) {
        Map rankings = LevelHelper.rankings;
        if (rankings == null) {
            return;
        }
        LinkedHashMap above = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) rankings.entrySet()) {
            // Keeps entries whose key is strictly above userPoints; a tie is not above.
            if (((Number) entry.getKey()).intValue() > userPoints) {
                above.put(entry.getKey(), entry.getValue());
            }
        }
        Iterator it = above.entrySet().iterator();
        Integer best;
        if (!it.hasNext()) {
            best = null;
        } else {
            best = ((Number) ((Map.Entry) it.next()).getValue()).intValue();
            while (it.hasNext()) {
                Integer value = ((Number) ((Map.Entry) it.next()).getValue()).intValue();
                if (best.compareTo(value) < 0) {
                    best = value;
                }
            }
        }
        // Example: {100=3, 50=7, 20=10} with userPoints 40 keeps 3 and 7, so the rank is 7+1 = 8;
        // with no entry above, the rank is 0+1 = 1.
        int i = best != null ? best.intValue() : 0;
        gameApp.appData().setGlobalRank(i + 1);
    }

    public static final void fetchRank(MainGameActivityHelper app) {
        // Points are gameStore points plus worldList totalScore.
        int userPoints = app.gameStore.points + app.worldList.totalScore;
        // A cached table gives the rank at once; otherwise the "ranking" node is read and a
        // successful result reaches StateSaver with the same userPoints.
        if (LevelHelper.rankings != null) {
            LevelHelper.computeGlobalRank(app, userPoints);
            return;
        }
        Task task = FirebaseDatabase.getInstance().getReference("ranking").get();
        StateSaver stateSaver = new StateSaver(app, userPoints, 0);
        task.addOnSuccessListener(new SuccessForwarder(stateSaver, 12));
    }

    public static final CacheKey buildStateStatKey(MainGameActivityHelper app, String stateKey) {
        // Developer devices write under "testLevels/"; unlike levelPrefix, no other flag decides.
        String path = (app.isDeveloperDevice() ? "testLevels/" : "") + "stateStat/" + stateKey;
        return new CacheKey(path, 1);
    }

    public static final void updateUserState(LevelSession session, String state) {
        // attempt buckets used in the state label
        List buckets = CollectionsKt.plus((Collection) CollectionsKt.listOf(new Integer[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(6), Integer.valueOf(12), Integer.valueOf(20), Integer.valueOf(30)}),
                RangesKt.step(new IntRange(40, 400), 20));
        MainGameActivityHelper app = session.host;
        // A label is built only when none is given and this is not a test build; a test build with
        // null does nothing.
        if (state == null && !app.isTestBuild) {
            Integer completed = app.worldList.countFlaggedLevels();
            String levelIndex = StringsKt.removeSuffix(session.levelName(), ".ps");
            AppData.LevelContext currentLevel = session.levelContext();
            Object finishedKey;
            if (!currentLevel.isPassed()) {
                int currentAttempts = currentLevel.getAttemptsNum();
                Integer bucket = null;
                ListIterator iterator = buckets.listIterator(buckets.size());
                while (iterator.hasPrevious()) {
                    Object value = iterator.previous();
                    if (((Number) value).intValue() <= currentAttempts) {
                        bucket = (Integer) value;
                        break;
                    }
                }
                // 14 attempts give 12, and 500 give 400.
                finishedKey = bucket != null ? bucket.intValue() : 0;
            } else {
                finishedKey = "done";
            }
            // Example: 3 completed, level "7.ps", 14 attempts give "3_7_12"; a passed level gives
            // "3_7_done". Limit -1 means no truncation.
            state = CollectionsKt.joinToString((Iterable) CollectionsKt.listOf(completed, levelIndex, finishedKey), "_", "", "", -1, "...", null);
        }
        if (state != null) {
            String prevState = app.appData().getUserState();
            // Stat paths are touched only while at most 3 levels are flagged; the state is saved
            // regardless.
            if (app.worldList.countFlaggedLevels() <= 3) {
                if (prevState == null) {
                    // First label: the new label's path goes to deleteEntry.
                    LevelHelper.deleteEntry(LevelHelper.buildStateStatKey(app, state));
                } else if (!state.equals(prevState)) {
                    CacheKey oldKey = LevelHelper.buildStateStatKey(app, prevState);
                    // Changed label: the old label's node is read and passed on with
                    // SolutionUploader(2, session, state); an unchanged label makes no database
                    // call.
                    SolutionUploader uploader = new SolutionUploader(2, session, state);
                    DatabaseReference node = FirebaseDatabase.getInstance().getReference(oldKey.key);
                    node.get().addOnCompleteListener(new CounterWriter(1, uploader, node));
                }
            }
            app.appData().setUserState(state);
        }
    }
}
