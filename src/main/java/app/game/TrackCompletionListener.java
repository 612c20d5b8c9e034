/*
 * Advances the music service to the next numbered track when one finishes, then restarts the
 * service's player on that track's file. When the next file is absent, it wraps back to track 1.
 */
package app.game;

import android.media.MediaPlayer;
import android.net.Uri;

import com.solderio.MusicService;

import util.AppUtils;

public final class TrackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MusicService service;

    public TrackCompletionListener(MusicService musicService) {
        this.service = musicService;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        try {
            int defaultValue = MusicService.defaultValue;
            int track = AppUtils.currentTrack + 1;
            AppUtils.currentTrack = track;
            MusicService musicService = this.service;
            // wrap around to the first track when the next one is missing
            if (!AppUtils.trackFile(musicService, track).exists()) {
                // For example, after track 3 with no file for track 4, the counter becomes 1.
                AppUtils.currentTrack = 1;
            }
            MediaPlayer player = musicService.player;
            // The track counter advances even when the player is null; in that case nothing plays.
            if (player != null) {
                player.reset();
                player.setDataSource(musicService, Uri.fromFile(AppUtils.trackFile(musicService, AppUtils.currentTrack)));
                player.prepare();
                player.start();
            }
        } catch (Throwable undeclared) {
            // Errors from setDataSource or prepare leave onCompletion as they are, without
            // wrapping.
            throw rethrow(undeclared);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
