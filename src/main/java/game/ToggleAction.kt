package game

import com.solderio.global.LevelSession

/**
 * The click of Helpers.toggleButton's on/off button (a HUD button's Function1, given the button):
 * runs the action the toggle was built with; [enabled] is the state the button showed.
 */
class ToggleAction(
    private val session: LevelSession,
    @JvmField val enabled: Boolean,
    private val onClick: () -> Any?,
    kind: Int,
) : (Any?) -> Any? {
    override fun invoke(button: Any?): Any? = onClick()
}
