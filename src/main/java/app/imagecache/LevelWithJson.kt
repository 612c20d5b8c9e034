/*
 * Wraps a LevelInfo so that equality, hash and string form all follow that single wrapped value.
 */
package app.imagecache

import com.solderio.LevelInfo

internal class LevelWithJson(val levelInfo: LevelInfo) {
    override fun toString(): String {
        return "LevWithJson(levelInfo=$levelInfo)"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is LevelWithJson)
            return false

        if (levelInfo != other.levelInfo)
            return false
        return true
    }

    override fun hashCode(): Int {
        return levelInfo.hashCode()
    }
}
