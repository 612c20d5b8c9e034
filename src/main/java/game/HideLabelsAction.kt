package game

import app.hint.CanvasDrawable
import com.solderio.global.LevelSession

/**
 * Helpers.showMessage's cleanup, posted 2.5 s after the banner: removes the banner title and the
 * arrow (when there is one) from the session's UI controls.
 */
class HideLabelsAction(
    private val session: LevelSession,
    private val title: CanvasDrawable?,
    private val arrow: CanvasDrawable?,
    kind: Int,
) : () -> Unit {
    override fun invoke() {
        session.uiControls = session.uiControls - listOfNotNull(title, arrow).toSet()
    }
}
