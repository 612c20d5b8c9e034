package app.imagecache;

/**
 * Pairs a DiskImageCache with a TimedBitmap result that starts empty; volatile makes a stored
 * result visible to other threads.
 */
public final class CacheHolder {

    public final DiskImageCache owner;

    public volatile TimedBitmap cachedResult;

    public CacheHolder(DiskImageCache diskCacheManager) {
        this.owner = diskCacheManager;
        this.cachedResult = null;
    }
}
