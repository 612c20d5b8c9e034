package app.game

/**
 * A medal rank (1 to 3) found by RankManager.computeRank: the text telling why (shown as the
 * medal's title) and which stats it came from, "complete" or "time" (picks the metric label).
 */
data class RankResult(val rank: Int, val title: String, val metric: String)
