package app.game

import base.Done
import com.solderio.global.LevelSession
import app.util2.CoreUtils
import functions.Callback
import lists.ListOps
import ui.Panel

/**
 * Removes the buttons added with the panel, logs "dislike1" and closes the panel. Kind 0 is logged
 * as "badIdea"; every other kind counts as "glitches".
 */
class DislikeAction(
    @JvmField val session: LevelSession,
    @JvmField val addedButtons: kotlin.jvm.internal.Ref.ObjectRef<*>,
    @JvmField val panel: Panel,
    @JvmField val kind: Int
) : Callback {
    override fun invoke(y: Any?): Any? {
        when (kind) {
            0 -> {
                session.buttons = ListOps.removeAll(session.buttons, addedButtons.element as Iterable<*>)
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEvent("dislike1", ValueParams(analytics, "badIdea", 1))
                CoreUtils.closePanel(session, panel, false)
                return Done.INSTANCE
            }

            else -> {
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEvent("dislike1", ValueParams(analytics, "glitches", 1))
                session.buttons = ListOps.removeAll(session.buttons, addedButtons.element as Iterable<*>)
                CoreUtils.closePanel(session, panel, false)
                return Done.INSTANCE
            }
        }
    }
}
