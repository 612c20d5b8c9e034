package com.solderio

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The stored form of a level file: the scene, the objects library, and the level info (or, in
 * files that have none, only the target area).
 */
object LevelSerializer {
    @Serializable
    class LevelSer(
        @JvmField val json: JsonElement,
        @JvmField val objectsLibrary: ObjectsLibrarySer,
        @JvmField val levelInfo: LevelInfo? = null,
        @JvmField val targetArea: TargetArea? = null
    )

    @Serializable
    class ObjectsLibrarySer(@JvmField val items: List<JsonElement>)
}
