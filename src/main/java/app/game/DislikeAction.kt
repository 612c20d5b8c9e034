package app.game

import app.hint.ButtonWidget
import com.solderio.global.LevelSession
import app.util2.CoreUtils

/**
 * Removes the buttons added with the panel, logs "dislike1" and closes the panel. Kind 0 is logged
 * as "badIdea"; every other kind counts as "glitches".
 */
class DislikeAction(
    @JvmField val session: LevelSession,
    @JvmField val addedButtons: kotlin.jvm.internal.Ref.ObjectRef<*>,
    @JvmField val panel: ButtonWidget,
    @JvmField val kind: Int
) : (Any?) -> Any? {
    override fun invoke(y: Any?): Any? {
        when (kind) {
            0 -> {
                session.hudItems = session.hudItems - (addedButtons.element as Iterable<*>)
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEvent("dislike1", HintBundleFiller(analytics, "badIdea", 1))
                CoreUtils.closePanel(session, panel, false)
                return Unit
            }

            else -> {
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEvent("dislike1", HintBundleFiller(analytics, "glitches", 1))
                session.hudItems = session.hudItems - (addedButtons.element as Iterable<*>)
                CoreUtils.closePanel(session, panel, false)
                return Unit
            }
        }
    }
}
