package com.solderio

import kotlinx.serialization.Serializable

/**
 * One entry of the level list (the asset "meta"): a level file's name and its info.
 */
@Serializable
class LevelInfoWithName(val name: String, val levelInfo: LevelInfo)
