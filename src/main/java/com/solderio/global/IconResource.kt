/*
 * Names each drawable the game draws by an Android resource id, with an optional path used when
 * there is no id. Equality and hashing use a single key: the resource id when present, the path
 * otherwise. Instances built for the same drawable are therefore interchangeable as map keys or
 * set members. The companion holds one shared instance per constant, and every one of them has a
 * resource id and a null path.
 */
package com.solderio.global

import com.solderio.R

class IconResource(val resIdOrNull: Int?, val path: String?) {

    /**
     * Throws IllegalStateException, naming the path, when the instance has no resource id. Every
     * companion constant has one, so this fails only for instances built with a null id.
     */
    fun getResId(): Int = resIdOrNull ?: throw IllegalStateException("unknown bitmapid $path")

    /**
     * Compares the keys: the resource id when set, else the path. Two instances with the same id
     * are equal whatever their paths. One holding only an id never equals one holding only a path,
     * since an Int key never equals a String key. For example, FLOWERS1 equals
     * IconResource(R.drawable.bitmap_flowers1, "x").
     */
    override fun equals(other: Any?): Boolean {
        return ((other as? IconResource)?.let { icon -> icon.resIdOrNull ?: icon.path } ?: null) == (resIdOrNull ?: path)
    }

    /**
     * Hashes the same key that equals compares, so equal instances always share a hash code.
     */
    override fun hashCode(): Int {
        return (resIdOrNull ?: path).hashCode()
    }

    companion object {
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
         * Built from the same drawable as TABLE, so the two are equal and hash alike. In a set or
         * as map keys they count as one entry.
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
        val DANCING = IconResource(R.drawable.bitmap_dancing, null)
        val SERENE_VASE = IconResource(R.drawable.bitmap_serene_vase, null)
        val SERENE_VASE2 = IconResource(R.drawable.bitmap_serene_vase2, null)
        val KYOTO_BLOSSOM = IconResource(R.drawable.bitmap_kyoto_blossom, null)
        val NOODLES = IconResource(R.drawable.bitmap_noodles, null)
        val SPRING_BIRDS = IconResource(R.drawable.bitmap_spring_birds, null)
        val SPRING_PEACE = IconResource(R.drawable.bitmap_spring_peace, null)
        val MONKEY = IconResource(R.drawable.bitmap_monkey, null)

        // The game's own icons and textures (toolbar, level list, joints, materials).
        @JvmField
        val ARROW = IconResource(R.drawable.icon_arrow, null)
        @JvmField
        val BEARING = IconResource(R.drawable.icon_bearing, null)
        @JvmField
        val BEECH_TILE = IconResource(R.drawable.icon_beech_tile, null)
        @JvmField
        val BILLIARD = IconResource(R.drawable.icon_billiard, null)
        @JvmField
        val BILLIARD_OVERLAY = IconResource(R.drawable.icon_billiard_overlay, null)
        @JvmField
        val CHERRY_TILE = IconResource(R.drawable.icon_cherry_tile, null)
        @JvmField
        val DEFAULT = IconResource(R.drawable.icon_default, null)
        @JvmField
        val GLUE_PANEL = IconResource(R.drawable.icon_glue_panel, null)
        @JvmField
        val HANDLE = IconResource(R.drawable.icon_handle, null)
        @JvmField
        val HANDLE_ICON = IconResource(R.drawable.icon_handle_icon, null)
        @JvmField
        val HELPER_ARROW = IconResource(R.drawable.icon_helper_arrow, null)
        @JvmField
        val HINT_ICON = IconResource(R.drawable.icon_hint_icon, null)
        @JvmField
        val ICON_LEFT = IconResource(R.drawable.icon_icon_left, null)
        @JvmField
        val ICON_LEVEL = IconResource(R.drawable.icon_icon_level, null)
        @JvmField
        val ICON_RIGHT = IconResource(R.drawable.icon_icon_right, null)
        @JvmField
        val ICON_THIRD = IconResource(R.drawable.icon_icon_third, null)
        @JvmField
        val JOINT_PANEL = IconResource(R.drawable.icon_joint_panel, null)
        @JvmField
        val LEVEL_BUTTON = IconResource(R.drawable.icon_level_button, null)
        @JvmField
        val LEVEL_BUTTON_ALT = IconResource(R.drawable.icon_level_button_alt, null)
        @JvmField
        val LEVEL_LIST_OVERLAY = IconResource(R.drawable.icon_level_list_overlay, null)
        @JvmField
        val LINK = IconResource(R.drawable.icon_link, null)
        @JvmField
        val LOCK_ICON = IconResource(R.drawable.icon_lock_icon, null)
        @JvmField
        val MEDAL_FIRST = IconResource(R.drawable.icon_medal_first, null)
        @JvmField
        val MEDAL_SECOND = IconResource(R.drawable.icon_medal_second, null)
        @JvmField
        val MEDAL_THIRD = IconResource(R.drawable.icon_medal_third, null)
        @JvmField
        val MUSIC = IconResource(R.drawable.icon_music, null)
        @JvmField
        val NAIL_LARGE = IconResource(R.drawable.icon_nail_large, null)
        @JvmField
        val NAIL_MEDIUM = IconResource(R.drawable.icon_nail_medium, null)
        @JvmField
        val NAIL_SMALL = IconResource(R.drawable.icon_nail_small, null)
        @JvmField
        val OAK_TILE = IconResource(R.drawable.icon_oak_tile, null)
        @JvmField
        val PANEL_BADGE = IconResource(R.drawable.icon_panel_badge, null)
        @JvmField
        val PARTICLE = IconResource(R.drawable.icon_particle, null)
        @JvmField
        val PINE = IconResource(R.drawable.icon_pine, null)
        @JvmField
        val PINE2_TILE = IconResource(R.drawable.icon_pine2_tile, null)
        @JvmField
        val PINE_LARGE = IconResource(R.drawable.icon_pine_large, null)
        @JvmField
        val PINE_TILE = IconResource(R.drawable.icon_pine_tile, null)
        @JvmField
        val PLACEHOLDER = IconResource(R.drawable.icon_placeholder, null)
        @JvmField
        val POINTER = IconResource(R.drawable.icon_pointer, null)
        @JvmField
        val RANK_ICON = IconResource(R.drawable.icon_rank_icon, null)
        @JvmField
        val ROPE = IconResource(R.drawable.icon_rope, null)
        @JvmField
        val SCREW = IconResource(R.drawable.icon_screw, null)
        @JvmField
        val SHADOW = IconResource(R.drawable.icon_shadow, null)
        @JvmField
        val SOUND = IconResource(R.drawable.icon_sound, null)
        @JvmField
        val SPRING = IconResource(R.drawable.icon_spring, null)
        @JvmField
        val STEEL = IconResource(R.drawable.icon_steel, null)
        @JvmField
        val STEEL_TILE = IconResource(R.drawable.icon_steel_tile, null)
        @JvmField
        val TARGET_ICON = IconResource(R.drawable.icon_target_icon, null)
        @JvmField
        val TROPHY_ICON = IconResource(R.drawable.icon_trophy_icon, null)
        @JvmField
        val WALNUT_TILE = IconResource(R.drawable.icon_walnut_tile, null)
        @JvmField
        val X = IconResource(R.drawable.icon_x, null)
        @JvmField
        val sticker = IconResource(R.drawable.icon_sticker, null)
        // The check box's two states (TintedSprite).
        @JvmField
        val CHECKED = IconResource(R.drawable.icon_checked, null)
        @JvmField
        val UNCHECKED = IconResource(R.drawable.icon_unchecked, null)
    }
}
