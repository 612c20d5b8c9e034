/*
 * Posts the stored volume for one stream index to the owner's pool through TaskHolder.postAsync,
 * using the same value for both arguments. The constructor's pan, event and delay parameters are
 * accepted but none of them is stored.
 */
package app.game;

import app.runtime.TaskHolder;
import physics.event.CollisionEvent;

/**
 * Applies a volume to the sound stream at the given index.
 */
public final class ScheduledVolumeSet implements Runnable {
    public final SoundManager owner;
    public final Integer index;
    public final float volume;

    public ScheduledVolumeSet(SoundManager owner, Integer idx, float volume, float pan, CollisionEvent event, long delay) {
        this.owner = owner;
        this.index = idx;
        this.volume = volume;
    }

    @Override
    public void run() {
        TaskHolder.postAsync(owner.pool, index, volume, volume);
    }
}
