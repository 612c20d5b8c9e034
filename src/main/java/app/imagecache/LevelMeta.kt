/*
 * Immutable value holding a level's award values, group index and the names of its images, with
 * hand-written string form, equality and hash.
 */
package app.imagecache

class LevelMeta(
      val award: Float?,
      @JvmField
      val shakingAwardFrac: Float?,
      val groupIdx: Int,

      val repeatedAward: Float,
      val imagesToLoad: List<String>
) {
    override fun toString(): String {
        return "LevelMeta(award=$award, shakingAwardFrac=$shakingAwardFrac, groupIdx=$groupIdx, repeatedAward=$repeatedAward, imagesToLoad=$imagesToLoad)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is LevelMeta)
            return false

        if (award != other.award)
            return false
        if (shakingAwardFrac != other.shakingAwardFrac)
            return false
        if (groupIdx != other.groupIdx)
            return false
        // compareTo treats NaN as equal to itself and tells 0.0f apart from -0.0f, which matches
        // what Float.hashCode gives repeatedAward below.
        if (repeatedAward.compareTo(other.repeatedAward) != 0)
            return false
        if (imagesToLoad != other.imagesToLoad)
            return false
        return true
    }

    /**
     * Folds the fields in declaration order with factor 31, and counts a null award or
     * shakingAwardFrac as 0.
     */
    override fun hashCode(): Int {
        var result = award?.hashCode() ?: 0
        result = (result * 31) + (shakingAwardFrac?.hashCode() ?: 0)
        result = (result * 31) + groupIdx.hashCode()
        result = (result * 31) + repeatedAward.hashCode()
        result = (result * 31) + imagesToLoad.hashCode()
        return result
    }
}
