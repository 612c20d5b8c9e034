/*
 * Pairs a level name with its LevelWithJson. Two instances are equal when both the name and the
 * wrapped info match. The hash uses levelInfo's hash directly, which is the same value
 * LevelWithJson.hashCode returns, so it agrees with equals.
 */
package app.imagecache

internal class NamedLevelInfo(val name: String, val levWithJson: LevelWithJson) {
    // LevelList destructures it as (name, levWithJson).
    operator fun component1() = name
    operator fun component2() = levWithJson

    override fun toString(): String {
        return "LevNameWithInfo(name=$name, levWithJson=$levWithJson)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is NamedLevelInfo)
            return false

        if (name != other.name)
            return false
        if (levWithJson != other.levWithJson)
            return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = (result * 31) + levWithJson.levelInfo.hashCode()
        return result
    }
}
