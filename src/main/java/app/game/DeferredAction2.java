/*
 * Stops one sound stream off the calling thread and reports any failure back through the game
 * helper. SoundManager.flushPendingSound submits it to the manager's single-thread executor. run
 * calls SoundPool.stop on the pool held by the task holder. If that throws, it posts a
 * ConnectionTask with kind 2 via postOnMain, so the exception does not escape the executor.
 */
package app.game;

import android.media.SoundPool;

import app.runtime.TaskHolder;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Runnable that stops a sound stream (kind 0; the library kinds R8 had merged in with it are in
 * leftout/).
 */
public final class DeferredAction2 implements Runnable {
    public final int index;
    /**
     * The only constructor sets this to 0, so run only takes the stop branch.
     */
    public final int kind;
    public final Object payload;
    public final Object target;

    public DeferredAction2(TaskHolder holder, SoundManager soundManager, TaskHolder sounds, int streamId) {
        this.kind = 0;
        this.payload = sounds;
        this.index = streamId;
        this.target = soundManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Object obj;
                try {
                    ((SoundPool) ((TaskHolder) this.payload).primary).stop(this.index);
                    obj = Unit.INSTANCE;
                } catch (Throwable th) {
                    obj = ResultKt.createFailure(th);
                }
                Throwable error = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
                if (error != null) {
                    SoundManager soundManager = (SoundManager) this.target;
                    soundManager.app.postOnMain(new ConnectionTask(soundManager, error, 2));
                    return;
                }
                return;
        }
    }
}
