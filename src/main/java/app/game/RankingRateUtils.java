/*
 * Decides when to offer the rating prompt, builds the buttons that go with it, and publishes the
 * player's bucketed point total under a Firebase Realtime Database ranking path.
 * shouldShowRateDialog checks a chain of thresholds, each read from online config with a built-in
 * default, and ends with the likes-to-dislikes check. It counts entries in the shared static list
 * recentTimestamps. updateRankingIfNeeded rounds the total down to a bucket, and starts a database
 * read only when that bucket differs from the last one written.
 */
package app.game;

import com.solderio.R;
import app.hint.AnimSpec;
import app.hint.EmptySerializer;
import app.hint.MenuUtils;
import app.hint.OvalButton;
import app.imagecache.LevelList;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.solderio.global.AppData;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class RankingRateUtils {
    /**
     * Timestamps that shouldShowRateDialog counts within a 1,200,000 window; peekRecentTimestamp
     * returns the largest of them.
     */
    public static final ArrayList recentTimestamps = new ArrayList();
    public static Long firstTimestamp = null;
    public static Long lastTimestamp = null;

    public static final OvalButton buildRateDialog(LevelSession levelSession, boolean z) {
        MainGameActivityHelper gameContext = levelSession.host;
        // The drive-labelled text is used only when z is set and the locale is supported; z also
        // narrows the spacing from 0.02 to 0.017.
        int i = (z && gameContext.isLocaleSupported()) ? R.string.signin_drive_button : R.string.signin_button;
        return MenuUtils.createIconLabel(levelSession, i, MenuUtils.createSizeWithUnit(0.95d, EmptySerializer.INSTANCE), MenuUtils.createSpacing(z ? 0.017d : 0.02d), MenuUtils.createSizeWithMode(0.95d, EmptySerializer.INSTANCE), new SignInStarter(levelSession, z, i), 80);
    }

    public static final boolean shouldShowRateDialog(LevelSession levelSession) {
        MainGameActivityHelper gameContext = levelSession.host;
        AppData appData = gameContext.getAppData();
        // Once the rate dialog has been opened, it is never offered again.
        if (appData.isRateOpened()) {
            return false;
        }
        LevelList levelList = gameContext.worldList;
        if (levelList == null) {
            levelList = null;
        }
        int iCountFlaggedLevels = levelList.countFlaggedLevels();
        Integer numOnlineConfigInt = appData.onlineConfigInt("rateStartNumCompl");
        // At least rateStartNumCompl flagged levels are required (default 8).
        if (iCountFlaggedLevels < (numOnlineConfigInt != null ? numOnlineConfigInt.intValue() : 8)) {
            return false;
        }
        ArrayList arrayList = recentTimestamps;
        int size = 0;
        // Counts the entries that fall inside the window, so an empty list leaves the count at 0;
        // the negative check throws if the counter overflows.
        if (arrayList == null || !arrayList.isEmpty()) {
            Iterator it = arrayList.iterator();
            int i = 0;
            while (it.hasNext()) {
                if (GraphicsUtils.isElapsedWithin(1200000, ((Number) it.next()).longValue())) {
                    i++;
                    if (i < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }
            size = i;
        }
        Integer numOnlineConfigInt2 = appData.onlineConfigInt("numComplInThisSession");
        // At least numComplInThisSession recent entries are required (default 2).
        if (size < (numOnlineConfigInt2 != null ? numOnlineConfigInt2.intValue() : 2)) {
            return false;
        }
        Integer numOnlineConfigInt3 = appData.onlineConfigInt("showRateLowAttempts");
        int iIntValue = numOnlineConfigInt3 != null ? numOnlineConfigInt3.intValue() : 10;
        Integer numOnlineConfigInt4 = appData.onlineConfigInt("showRateHighAttempts");
        int iIntValue2 = numOnlineConfigInt4 != null ? numOnlineConfigInt4.intValue() : 25;
        int attemptsNum = levelSession.getLevelContext().getAttemptsNum();
        // The level's attempt count must lie in the inclusive range from showRateLowAttempts to
        // showRateHighAttempts (defaults 10 and 25), so 9 or 26 attempts reject the prompt.
        if (iIntValue > attemptsNum || attemptsNum > iIntValue2) {
            return false;
        }
        int rateNotShownCount = appData.getRateNotShownCount();
        Integer numOnlineConfigInt5 = appData.onlineConfigInt("rateSkipNum");
        // The prompt must have gone unshown at least rateSkipNum times (default 2), and no hints
        // may have been used on this level.
        if (rateNotShownCount < (numOnlineConfigInt5 != null ? numOnlineConfigInt5.intValue() : 2) || levelSession.getLevelContext().getNumHintsUsed() != 0) {
            return false;
        }
        return isLikesRatioAcceptable(levelSession);
    }

    /**
     * Passes outright with more than 20 flagged levels or with no dislikes. Otherwise likes must
     * be at least likesDisRatio times dislikes (default 4), so 12 likes against 3 dislikes pass
     * and 11 fail.
     */
    public static final boolean isLikesRatioAcceptable(LevelSession levelSession) {
        MainGameActivityHelper gameContext = levelSession.host;
        LevelList levelList = gameContext.worldList;
        if (levelList == null) {
            levelList = null;
        }
        if (levelList.countFlaggedLevels() > 20) {
            return true;
        }
        AppData appData = gameContext.getAppData();
        if (appData.getDislikesNum() == 0) {
            return true;
        }
        int likesNum = appData.getLikesNum();
        int dislikesNum = appData.getDislikesNum();
        Integer numOnlineConfigInt = gameContext.getAppData().onlineConfigInt("likesDisRatio");
        return likesNum >= dislikesNum * (numOnlineConfigInt != null ? numOnlineConfigInt.intValue() : 4);
    }

    /**
     * Maps steps 1 to 3 to their string array resources and pairs each array with its step; any
     * other value throws IllegalStateException with the number as its message.
     */
    public static final Pair getRateStringPair(int i) {
        int i2;
        if (i == 1) {
            i2 = R.array.rate_dialog_step1;
        } else if (i == 2) {
            i2 = R.array.rate_dialog_step2;
        } else {
            if (i != 3) {
                throw new IllegalStateException(String.valueOf(i));
            }
            i2 = R.array.rate_dialog_step3;
        }
        return new Pair(MainGameActivityHelper.resources.getStringArray(i2), Integer.valueOf(i));
    }

    public static OvalButton buildMessageDialog(LevelSession levelSession, String str, AnimSpec animSpec) {
        return MenuUtils.createLabel(levelSession, R.string.rate_button, MenuUtils.createSize(0.5d), animSpec, MenuUtils.createSpacing(0.03d), false, false, new TutorialAction(levelSession, str, new PuzzleAction(levelSession, 5)));
    }

    /**
     * Returns null when recentTimestamps is empty.
     */
    public static final Long peekRecentTimestamp() {
        return (Long) CollectionsKt.maxOrNull((Iterable<Long>) recentTimestamps);
    }

    /** RankManager's name for updateRankingIfNeeded. */
    public static final void update(LevelSession levelSession) {
        updateRankingIfNeeded(levelSession);
    }

    public static final void updateRankingIfNeeded(LevelSession levelSession) {
        MainGameActivityHelper gameContext = levelSession.host;
        Float levelAwardExpCoef = gameContext.getAppData().getLevelAwardExpCoef();
        float fFloatValue = levelAwardExpCoef != null ? levelAwardExpCoef.floatValue() : 1.0f;
        int iLevelComplNum = levelSession.points;
        LevelList levelList = gameContext.worldList;
        if (levelList == null) {
            levelList = null;
        }
        // The score is session points plus the world list's total score, divided by the award
        // coefficient (default 1.0) and truncated to an int.
        int i = (int) ((iLevelComplNum + levelList.totalScore) / fFloatValue);
        // The base-10 log, floored at 1, sets the magnitude; for 3,400 it is about 3.53, so iPow
        // is 1,000, and a score of 0 gives negative infinity, which is floored to 1.
        double dLog10 = Math.log(i) / Math.log(10.0d);
        if (dLog10 < 1.0d) {
            dLog10 = 1.0d;
        }
        int iPow = (int) Math.pow(10.0d, (int) dLog10);
        int i2 = i / iPow;
        int i3 = iPow;
        // The bucket is a fifth of the magnitude for a leading digit of 1 or 2, half of it for 3
        // to 5, and the full magnitude otherwise, then clamped to 50..500. For 3,400 the leading 3
        // gives 500; for 120, iPow is 100 and the leading 1 gives 20, which is raised to 50.
        if (i2 <= 2) {
            i3 = iPow / 5;
        } else if (i2 <= 5) {
            i3 = iPow / 2;
        }
        if (i3 < 50) {
            i3 = 50;
        }
        if (i3 > 500) {
            i3 = 500;
        }
        // Rounds down to a multiple of the bucket: 3,400 becomes 3,000 and 120 becomes 100.
        int i4 = (i / i3) * i3;
        if (i4 != gameContext.getAppData().getLastRankingPointsWritten()) {
            boolean initialized = LevelHelper.initialized;
            StringBuilder sb = new StringBuilder();
            // Developer devices use a testLevels/ prefix, which gives paths such as ranking/3000
            // or testLevels/ranking/3000.
            sb.append(gameContext.isDeveloperDevice() ? "testLevels/" : "");
            sb.append("ranking/");
            sb.append(i4);
            String string = sb.toString();
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference(string);
            // The read's completion goes to a CounterWriter that holds this reference and a mapped
            // RankingPointsAction for the session and bucket.
            reference.get().addOnCompleteListener(new CounterWriter(1, new MappingFunction(0, new RankingPointsAction(levelSession, i4, 1)), reference));
        }
    }
}
