package com.solderio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import app.game.TrackCompletionListener;
import util.AppUtils;

/**
 * Plays the downloaded music tracks one after another while it runs: started by the music button
 * (MainGameActivityHelper.startMusic), stopped by the sound and music buttons. When a track ends,
 * TrackCompletionListener moves on to the next file, wrapping to the first.
 */
public final class MusicService extends Service {
    /** The first track; playback wraps back to it. */
    public static int defaultValue = 1;

    public MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.player == null && AppUtils.trackFile(this, AppUtils.currentTrack).exists()) {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.fromFile(AppUtils.trackFile(this, AppUtils.currentTrack)));
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new TrackCompletionListener(this));
                mediaPlayer.start();
                this.player = mediaPlayer;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.player = null;
        }
        super.onDestroy();
    }
}
