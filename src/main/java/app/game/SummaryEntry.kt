package app.game

/**
 * One level's statistics read from the database (test mode; DispatchAction 7 stores it in
 * GameUtils.localeCache under the level's name and LevelMapRenderer prints it on the level map):
 * gave-up and completion counts by attempt bucket, completion counts by time bucket (seconds),
 * and the like and dislike counts (gain, loss; null when absent).
 */
class SummaryEntry(
    @JvmField val fails: Map<Int, Int>,
    @JvmField val passes: Map<Int, Int>,
    @JvmField val scores: Map<Int, Int>,
    @JvmField val gain: Int?,
    @JvmField val loss: Int?,
)
