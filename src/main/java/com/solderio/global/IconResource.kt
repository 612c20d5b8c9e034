package com.solderio.global

import com.solderio.R

/**
 * Identity is the resource id when present, otherwise the path. With the same resId, instances are
 * equal whatever their paths.
 */
class IconResource(val resIdOrNull: Int?, val path: String?) {

    /**
     * Throws for path-only icons, naming the path in the message.
     */
    fun getResId(): Int = resIdOrNull ?: throw IllegalStateException("unknown bitmapid $path")

    override fun equals(other: Any?): Boolean {
        // Compares the key (resId ?: path) of both sides. A numeric id never equals a path string,
        // and two instances with neither value are equal.
        return ((other as? IconResource)?.let { icon -> icon.resIdOrNull ?: icon.path } ?: null) == (resIdOrNull ?: path)
    }

    override fun hashCode(): Int {
        // Hashes the same key that equals compares, so equal instances hash alike.
        return (resIdOrNull ?: path).hashCode()
    }

    companion object {
        /**
         * All constants below are resource-based with a null path, so getResId never throws for
         * them.
         */
        val FLOWERS1 = IconResource(R.drawable.bitmap_flowers1, null)
        val FLOWERSB9 = IconResource(R.drawable.bitmap_flowersb9, null)
        val TOWER4 = IconResource(R.drawable.bitmap_tower4, null)
        val TIGER = IconResource(R.drawable.bitmap_tiger, null)
        val STATUE_OF_LIBERTY = IconResource(R.drawable.bitmap_statue_of_liberty, null)
        val TAJ_MAHAL = IconResource(R.drawable.bitmap_taj_mahal, null)
        val LOBBY_AND_KID = IconResource(R.drawable.bitmap_lobby_and_kid, null)
        val STAIR_CLIMBER_CAT = IconResource(R.drawable.bitmap_stair_climber_cat, null)
        val SQUIRREL_IN_TREE = IconResource(R.drawable.bitmap_squirrel_in_tree, null)
        val LONDON_EYE = IconResource(R.drawable.bitmap_london_eye, null)
        val WONDER_WHEEL = IconResource(R.drawable.bitmap_wonder_wheel, null)
        val TOWER5 = IconResource(R.drawable.bitmap_tower5, null)
        val TREE2 = IconResource(R.drawable.bitmap_tree2, null)
        val TOWER3 = IconResource(R.drawable.bitmap_tower3, null)
        val SPHINX = IconResource(R.drawable.bitmap_sphinx, null)
        val SPHINX2 = IconResource(R.drawable.bitmap_sphinx2, null)
        val SWISS_CHARD = IconResource(R.drawable.bitmap_swiss_chard, null)
        val LAKE = IconResource(R.drawable.bitmap_lake, null)
        val SUSHI = IconResource(R.drawable.bitmap_sushi, null)
        val TEMPLE = IconResource(R.drawable.bitmap_temple, null)
        val YARD = IconResource(R.drawable.bitmap_yard, null)
        val TABLE = IconResource(R.drawable.bitmap_table, null)
        val SPIDER = IconResource(R.drawable.bitmap_spider, null)
        val MOUNT_RUSHMORE = IconResource(R.drawable.bitmap_mount_rushmore, null)
        val LEONARDO = IconResource(R.drawable.bitmap_leonardo, null)
        val LEONARDO2 = IconResource(R.drawable.bitmap_leonardo2, null)
        val SOLDIERS = IconResource(R.drawable.bitmap_soldiers, null)
        val PEPPERONI = IconResource(R.drawable.bitmap_pepperoni, null)
        /**
         * Uses the same drawable as TABLE, so the two compare equal and hash alike and collide as
         * map keys.
         */
        val TABLE_DUPLICATE = IconResource(R.drawable.bitmap_table, null)
        val TABLE_LIGHT = IconResource(R.drawable.bitmap_table_light, null)
        val YACHT2 = IconResource(R.drawable.bitmap_yacht2, null)
        val STAR = IconResource(R.drawable.bitmap_star, null)
        val STARS = IconResource(R.drawable.bitmap_stars, null)
        val TOWER1 = IconResource(R.drawable.bitmap_tower1, null)
        val PUPPY = IconResource(R.drawable.bitmap_puppy, null)
        val NOEL = IconResource(R.drawable.bitmap_noel, null)
        val NOEL2 = IconResource(R.drawable.bitmap_noel2, null)
        val OWL = IconResource(R.drawable.bitmap_owl, null)
        val SNOW_GLOBE = IconResource(R.drawable.bitmap_snow_globe, null)
        val LIBERTY1 = IconResource(R.drawable.bitmap_liberty1, null)
        val LIBERTY2 = IconResource(R.drawable.bitmap_liberty2, null)
        val PANDA = IconResource(R.drawable.bitmap_panda, null)
        val DANCING = IconResource(2131230843, null)
        val SERENE_VASE = IconResource(R.drawable.bitmap_serene_vase, null)
        val SERENE_VASE2 = IconResource(R.drawable.bitmap_serene_vase2, null)
        val KYOTO_BLOSSOM = IconResource(R.drawable.bitmap_kyoto_blossom, null)
        val NOODLES = IconResource(R.drawable.bitmap_noodles, null)
        val SPRING_BIRDS = IconResource(R.drawable.bitmap_spring_birds, null)
        val SPRING_PEACE = IconResource(R.drawable.bitmap_spring_peace, null)
        val MONKEY = IconResource(R.drawable.bitmap_monkey, null)
    }
}
