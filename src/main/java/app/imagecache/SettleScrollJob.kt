/*
 * Makes up to three passes over the visible levels and passes the pass number to loadThumbnail.
 * The inner loop stops at the first cell that reports loaded, and the outer loop then ends.
 * Whether the passes finish or throw, the job waits 40 ms and clears isPreloading. It prefetches
 * again if something loaded, if scrollYPos moved since entry, or if it differs from levelsYPos.
 * Any exception is rethrown only after that.
 */
package app.imagecache

import kotlinx.coroutines.delay

internal suspend fun settleScrollJob(owner: LevelList
) {
    var loaded = false
    val scrollListener = owner.scrollYPos

    var thrown: Throwable? = null
    try {
        for (attempt in 0..2) {
            if (loaded)
                break

            for (levCell in owner.visibleLevels) {
                loaded = ThumbnailLoader.loadThumbnail(owner, levCell, attempt)

                if (loaded) {
                    break
                }
            }
        }
    }
    catch (t: Throwable) {
        thrown = t
    }

    if (thrown !== null) {
        delay(40L)
        ThumbnailLoader.isPreloading = false

        if (loaded || owner.scrollYPos != owner.levelsYPos ||
                    scrollListener != owner.scrollYPos) {
            ThumbnailLoader.prefetchThumbnails(owner)
        }
        throw thrown
    }
    else {
        delay(40L)
        ThumbnailLoader.isPreloading = false

        if (loaded || owner.scrollYPos != owner.levelsYPos ||
                    scrollListener != owner.scrollYPos) {
            ThumbnailLoader.prefetchThumbnails(owner)
        }
    }
}

private val LevelList.visibleLevels get() = getVisibleLevels()
