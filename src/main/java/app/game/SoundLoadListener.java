package app.game;

import android.media.SoundPool;

/**
 * Logs an error when a sound fails to load into the SoundPool.
 */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final SoundManager owner;

    public SoundLoadListener(SoundManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int id, int status) {
        // SoundPool reports status 0 on success. Any other status is logged with the sample id.
        if (status != 0) {
            owner.log.logError("error loading sound, " + id + ", " + status, null);
        }
    }
}
