/*
 * Holds one thumbnail's cache entry: its key, source LevelMeta, age limit, flags, and an in-memory
 * bitmap and encoded bytes. invalidate discards the thumbnail file and both in-memory copies, then
 * asks ThumbnailLoader to prefetch thumbnails for the active game's world list.
 */
package app.imagecache;

import com.solderio.global.LevelProgress;

import app.game.MainGameActivityHelper;

import android.graphics.Bitmap;

public final class DiskImageCache {

    public final String key;
    public final LevelMeta source;
    public boolean isFresh;
    public boolean allowDisk;
    public Integer version;
    public final int maxAge;
    public boolean isValid;
    /**
     * Volatile, like encodedBytes, so the null that invalidate writes is seen by other threads.
     */
    public volatile Bitmap memoryBitmap;
    public long timestamp;
    public volatile byte[] encodedBytes;

    public DiskImageCache(int maxAgeMs, String cacheKey, LevelMeta source, boolean cacheInMemory, boolean allowDisk) {
        this.maxAge = maxAgeMs;
        this.key = cacheKey;
        this.memoryBitmap = null;
        this.timestamp = 0L;
        this.encodedBytes = null;
        this.source = source;
        this.isFresh = cacheInMemory;
        this.allowDisk = allowDisk;
        this.isValid = true;
        this.version = null;
    }

    public final void invalidate() {
        MainGameActivityHelper activity = LevelProgress.activeGame;
        if (activity == null) {
            activity = null;
        }
        // The thumbnail file is found through the active game by key; timestamp then records the
        // clearing time in milliseconds since the epoch.
        activity.getThumbFile(this.key).delete();
        this.timestamp = System.currentTimeMillis();
        this.memoryBitmap = null;
        this.encodedBytes = null;

        MainGameActivityHelper mainActivity = LevelProgress.activeGame;
        if (mainActivity == null) mainActivity = null;
        LevelList worldList = mainActivity.worldList;
        if (worldList == null) worldList = null;
        ThumbnailLoader.prefetchThumbnails(worldList);
    }

}
