/*
 * Loads every game sound into one SoundPool at construction and plays sounds on request, gated by
 * the enabled flag. The pool sits inside a TaskHolder. Work on a stream off the calling thread,
 * such as stopping the pending sound, goes to a single-thread executor as a DeferredAction2, and
 * failures are posted back through the game helper. The music on/off flag is kept both here and in
 * the app's stored data.
 */
package app.game;

import com.solderio.R;
import android.media.SoundPool;

import com.solderio.MainActivity;

import app.runtime.TaskHolder;
import physics.Solid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class SoundManager {
    public static final SoundManagerCompanion Companion = new SoundManagerCompanion();
    public final MainGameActivityHelper app;
    /**
     * Checked by playSound and playTapSound. When false, nothing plays.
     */
    public boolean enabled;
    public final int clickSoundId;
    public final int winSoundId;
    public final ExecutorService executor;
    public final int startSoundId;
    public final ArrayList queue;
    public final LinkedHashMap pendingPlays;
    public final int moveSoundId;
    public final int fallSoundId;
    public final int rotateSoundId;
    public final int dropSoundId;
    public final int errorSoundId;
    public final LinkedHashMap activeStreams;
    public final TaskHolder pool;
    public final List soundIds;
    public Double musicFader;
    public int loopCount;
    public long lastPlayTime;
    public final Lazy lazyInit;
    public boolean musicEnabled;
    public final LinkedHashMap pausedStreams;
    /**
     * Stream id waiting to be stopped. Null means nothing is pending.
     */
    public Integer pendingSound;
    public final Logger log;
    public final PositionTracker volume;

    public SoundManager(final MainGameActivityHelper gameContext, final MainActivity activity) {
        Integer[] itemSounds = new Integer[6];
        this.app = gameContext;
        this.enabled = true;

        // A single thread, so pool tasks run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        this.log = new Logger("SOLDERIO:" + SoundManager.class.getSimpleName());

        SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
        // Loading is asynchronous, so completion is reported through this listener.
        pool.setOnLoadCompleteListener(new SoundLoadListener(this));
        this.pool = new TaskHolder(16, this, pool, false);
        itemSounds[0] = loadSound(activity, R.raw.sound_hit_1);
        itemSounds[1] = loadSound(activity, R.raw.sound_hit_2);
        itemSounds[2] = loadSound(activity, R.raw.sound_hit_3);
        itemSounds[3] = loadSound(activity, R.raw.sound_hit_4);
        itemSounds[4] = loadSound(activity, R.raw.sound_hit_5);
        itemSounds[5] = loadSound(activity, R.raw.sound_hit_6);
        // The six hit sounds, kept as a list of sound ids in resource order.
        this.soundIds = CollectionsKt.listOf(itemSounds);
        this.clickSoundId = loadSound(activity, R.raw.sound_click);
        this.winSoundId = loadSound(activity, R.raw.sound_win);
        this.startSoundId = loadSound(activity, R.raw.sound_start);
        this.queue = new ArrayList<>();
        this.pendingPlays = new LinkedHashMap<>();

        this.moveSoundId = loadSound(activity, R.raw.sound_move);
        this.fallSoundId = loadSound(activity, R.raw.sound_fall);
        this.rotateSoundId = loadSound(activity, R.raw.sound_rotate);
        this.dropSoundId = loadSound(activity, R.raw.sound_drop);
        this.errorSoundId = loadSound(activity, R.raw.sound_error);
        this.activeStreams = new LinkedHashMap<>();
        this.pausedStreams = new LinkedHashMap<>();
        // Built for the drop sound, so dropSoundId must already be assigned when this line runs.
        this.volume = new PositionTracker(this, this.pool, this.dropSoundId);

        DispatchAction initializer = new DispatchAction(11, this, activity);
        lazyInit = LazyKt.lazy(initializer);

        StringBuilder first = Crypto.scratchD;
        // Each shared builder is emptied before appending, so afterwards it holds only the new
        // text.
        first.setLength(0);
        first.append("zoau");
        StringBuilder second = Crypto.scratchE;
        second.setLength(0);
        second.append("disK");
    }

    /**
     * Fixed bodies (infinite mass) return positive infinity. Otherwise the result is the size of
     * the body's shape.
     */
    public static double remainingRatio(Solid body) {
        if (body.isFixed()) {
            return Double.POSITIVE_INFINITY;
        }
        return body.getShape().size();
    }

    public final int loadSound(MainActivity activity, int resId) {
        // Returns the SoundPool sound id that the play methods take. Priority 1 is passed for
        // every sound.
        return ((SoundPool) pool.primary).load(activity, resId, 1);
    }

    public final void playSound(int soundId, float f) {
        if (this.enabled) {
            // The same value is used as both left and right volume.
            TaskHolder.play(this.pool, soundId, f, f);
        }
    }

    public final void playTapSound(boolean z) {
        // With z false, the move sound plays whenever sound is enabled. With z true, it also needs
        // tapFeedback. Volume is 0.1 on both channels.
        if (this.enabled && (!z || app.tapFeedback)) {
            TaskHolder.play(this.pool, this.moveSoundId, 0.1f, 0.1f);
        }
    }

    public final void setMusicEnabled(boolean newMusicEnabled) {
        this.musicEnabled = newMusicEnabled;
        // Both copies are updated, so the local flag matches the stored setting.
        this.app.getAppData().setMusicEnabled(newMusicEnabled);
    }

    public final void flushPendingSound() {
        Integer queuedSound = this.pendingSound;
        if (queuedSound != null) {
            TaskHolder holder = this.pool;
            SoundManager sm = (SoundManager) holder.secondary;
            // The stop runs on the executor of the SoundManager held as the holder's secondary,
            // not on the calling thread.
            sm.executor.execute(new DeferredAction2(holder, sm, holder, queuedSound.intValue()));
            // Cleared right after submitting, so a second call does nothing until a new sound is
            // pending.
            this.pendingSound = null;
        }

    }

    /** The impact mixer's name for remainingRatio. */
    public static double bodySize(Solid body) {
        return remainingRatio(body);
    }

    /** The music button's name for setMusicEnabled. */
    public final void setMusicEnabled2(boolean newMusicEnabled) {
        setMusicEnabled(newMusicEnabled);
    }
}
