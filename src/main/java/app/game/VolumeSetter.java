/*
 * A Runnable that sets the left and right volume of one SoundPool stream. It catches any failure
 * and posts a ConnectionTask with kind 1 through the game helper's post; DeferredAction2 uses kind
 * 2 and postOnMain instead. Nothing is posted on success.
 */
package app.game;

import android.media.SoundPool;

import app.runtime.TaskHolder;
import kotlin.Unit;
import kotlin.Result;
import kotlin.ResultKt;

public final class VolumeSetter implements Runnable {
    public final float right;
    public final float left;
    public final SoundManager manager;
    public final int streamId;
    public final TaskHolder sounds;

    public VolumeSetter(TaskHolder holder, SoundManager soundManager, TaskHolder sounds, int streamId, float left, float right) {
        this.sounds = sounds;
        this.streamId = streamId;
        this.left = left;
        this.right = right;
        this.manager = soundManager;
    }

    @Override
    public final void run() {
        Object result;
        try {
            ((SoundPool) this.sounds.primary).setVolume(this.streamId, this.left, this.right);
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            SoundManager soundManager = this.manager;
            soundManager.app.post(new ConnectionTask(soundManager, error, 1));
        }
    }
}
