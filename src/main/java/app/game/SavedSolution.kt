package app.game

/**
 * A solution stored under a level's "solutions" node (LevelHelper.saveSolution writes them): the
 * placed objects, the attempts and the seconds it took, and the game version that saved it (null
 * when absent). DispatchAction 8 reads them back.
 */
data class SavedSolution(val objects: List<*>, val attempts: Int, val time: Int, val version: Int?)
