/*
 * Plays a loaded sound on a SoundPool and hands the resulting stream ID to a callback through the
 * owner's app handler. run takes the SoundPool from the TaskHolder's primary field, plays the
 * sound at normal rate, and posts an IntCallback carrying the returned ID and the callback to
 * owner.app. A throwable from any of these steps is wrapped as a Kotlin failure result. When that
 * result holds an exception, a kind-0 ConnectionTask is posted to fallbackOwner.app so the error
 * is logged there.
 */
package app.game;

import android.media.SoundPool;
import app.runtime.TaskHolder;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

public final class SoundPlayTask implements Runnable {
    public final TaskHolder soundPool;
    public final float leftVolume;
    public final float rightVolume;
    public final SoundManager owner;
    public final SoundManager fallbackOwner;
    public final Function1 callback;
    public final int streamId;
    public final int priority;
    public final int loop;

    /**
     * The activityHelper argument becomes fallbackOwner, which is used only when run fails.
     */
    public SoundPlayTask(TaskHolder taskHolder, SoundManager activityHelper, TaskHolder soundPool, int streamId, float leftVolume, float rightVolume
            , int priority, int loop, SoundManager owner, Function1 callback) {
        this.soundPool = soundPool;
        this.streamId = streamId;
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        this.priority = priority;
        this.loop = loop;
        this.owner = owner;
        this.callback = callback;
        this.fallbackOwner = activityHelper;
    }

    @Override
    public final void run() {
        try {
            // The streamId field is SoundPool.play's sound ID argument. The trailing 1.0f is
            // normal playback speed. play returns 0 when playback fails, and that 0 is still
            // forwarded to the callback.
            int streamID = ((SoundPool)this.soundPool.primary).play(this.streamId, this.leftVolume, this.rightVolume, this.priority, this.loop, 1.0f);
            IntCallback task = new IntCallback(streamID, this.callback);
            this.owner.app.post(task);
        }
        catch (Throwable throwable) {
            Object fail = ResultKt.createFailure(throwable);
            Throwable fallbackException = fail instanceof Result.Failure ? ((Result.Failure) fail).exception : null;
            if (fallbackException != null) {
                SoundManager helperAtIndex = this.fallbackOwner;
                ConnectionTask failureTask = new ConnectionTask(helperAtIndex, fallbackException, 0);
                this.fallbackOwner.app.post(failureTask);
            }
        }
    }
}
