package com.solderio.global

/**
 * The help page a level session shows (LevelSession.progressTracker): its index, or null while no
 * help page is open. Java reads value as a field and clears it through setValue.
 */
class HelpPage {
    @JvmField
    var value: Int? = null

    fun setValue(page: Int?) {
        value = page
    }
}
