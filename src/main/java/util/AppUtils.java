package util;

import android.content.Context;

import java.io.File;

/**
 * The downloaded music tracks: MusicPlayer saves track n as trackFile(context, n), MusicService plays
 * currentTrack and TrackCompletionListener moves it on, wrapping to 1 after the last file.
 */
public final class AppUtils {
    /** The track MusicService plays; tracks are numbered from 1. */
    public static int currentTrack = 1;

    private AppUtils() {
    }

    public static File trackFile(Context context, int track) {
        return new File(context.getFilesDir(), "track" + track + ".mp3");
    }
}
