/*
 * Runs as a coroutine body that loads the level list after level overrides arrive, and recovers
 * once from a failed load. create binds a fresh job to the given continuation, and invoke runs
 * that job's invokeSuspend with Unit. invokeSuspend logs the override count and loads the levels;
 * on failure it reports, pauses the shared helper, empties the cache directory and loads again. It
 * then refreshes level states and prefetches thumbnails.
 */
package app.game;

import android.util.Log;

import app.imagecache.LevelList;
import app.imagecache.ThumbnailLoader;
import app.util.SupportUtils;
import com.solderio.global.GameHost;
import com.solderio.global.GraphicsUtils;

import java.io.File;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ClearCacheJob extends J1.g_2 implements Function2 {
    public final File cacheDir;
    public final GameHost game;
    public final List overrideList;

    public ClearCacheJob(GameHost game, List overrideList, File cacheDir, Continuation completion) {
        super(completion);
        this.game = game;
        this.overrideList = overrideList;
        this.cacheDir = cacheDir;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ClearCacheJob(this.game, this.overrideList, this.cacheDir, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ClearCacheJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object outcome;
        Unit unit = Unit.INSTANCE;
        SupportUtils.throwIfFailure(result);
        // The host must be a GameContext, or this cast throws ClassCastException.
        GameContext game = (GameContext) this.game;
        LevelList list = game.worldList;
        if (list == null) {
            list = null;
        }
        game.getClass();
        Analytics logger = GameContext.eventLogger;
        Pair[] pairs = new Pair[1];
        String countStr = String.valueOf(this.overrideList.size());
        pairs[0] = new Pair("p0", countStr);
        logger.logEventWithArgs("level_override_loaded", pairs);
        // Only the first load is guarded; its failure is kept as the outcome so the recovery path
        // below can run.
        try {
            list.loadLevels(false);
            outcome = Unit.INSTANCE;
        } catch (Throwable throwable) {
            outcome = new D1.i_2(throwable);
        }
        Throwable exception = D1.j_2.a(outcome);
        if (exception != null) {
            String message = exception.getMessage();
            Log.e("SOLDERIO", message, exception);

            GameContext.Companion.getClass();
            ActivityHelper helper = GameContext.sharedHelper;
            if (helper != null) {
                helper.setPaused(true);
            }
            Analytics activeLogger = GameContext.eventLogger;
            if (activeLogger != null) {
                // At most one report goes out per 10000 ms window: it is sent only when isExpired
                // finds the window since the sessionTime stamp has passed, and the stamp is then
                // reset to now.
                long diff = 10000L;
                long val = activeLogger.sessionTime;
                boolean shouldSend = GraphicsUtils.isExpired(val, diff);
                if (shouldSend) {
                    activeLogger.sessionTime = System.currentTimeMillis();
                    String key = "phys_error";
                    app.util2.ErrorLogger.report(message, exception, activeLogger, key);
                }
            }

            Analytics errorLogger = GameContext.eventLogger;
            errorLogger.logEvent("level_override_loaded_er");

            // Only direct entries of the directory are deleted, and delete results are not
            // checked; a null listing, as for a missing directory, skips the loop.
            File[] files = this.cacheDir.listFiles();
            if (files != null) {
                int i = 0;
                int length = files.length;
                while (i < length) {
                    files[i].delete();
                    i = i + 1;
                }
            }
            // This retry is outside the try, so a second failure leaves invokeSuspend and skips
            // the refresh below.
            list.loadLevels(false);
        }
        list.updateLevelStates();
        ThumbnailLoader.prefetchThumbnails(list);
        return unit;
    }
}
