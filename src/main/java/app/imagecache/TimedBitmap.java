package app.imagecache;

import android.graphics.Bitmap;

/**
 * A rendered bitmap with the time it was made; the opening animation of a level cell runs from
 * timestamp.
 */
public final class TimedBitmap {

    public Bitmap bitmap;

    public long timestamp;
}
