/*
 * Handles a dislike choice on a feedback panel. Kind 0 logs "dislike1" with "badIdea" and any
 * other kind logs it with "glitches". Both branches then take the buttons held in addedButtons off
 * the HUD and close the panel through CoreUtils.closePanel with false. The two branches differ
 * only in whether the log comes before or after the buttons are removed.
 */
package app.game

import app.hint.ButtonWidget as Panel
import app.game.HintBundleFiller as ValueParams
import app.hint.AnimatedItem
import com.solderio.global.LevelSession
import app.util2.CoreUtils

class DislikeAction(
    @JvmField val session: LevelSession,
    @JvmField val addedButtons: kotlin.jvm.internal.Ref.ObjectRef<*>,
    @JvmField val panel: Panel,
    @JvmField val kind: Int
) : (Any?) -> Any? {
    override fun invoke(y: Any?): Any? {
        when (kind) {
            0 -> {
                // addedButtons is read when the action runs, so the list the Ref holds at that
                // moment is what comes off the HUD. It must be an Iterable of AnimatedItem, or the
                // cast throws. eventLogger must also be set, or the !! throws.
                session.hudItems = session.hudItems - (addedButtons.element as Iterable<AnimatedItem>)
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEventWithParams("dislike1", ValueParams(analytics, "badIdea", 1))
                CoreUtils.closePanel(session, panel, false)
                return Unit
            }

            else -> {
                val analytics = MainGameActivityHelper.eventLogger!!
                analytics.logEventWithParams("dislike1", ValueParams(analytics, "glitches", 1))
                session.hudItems = session.hudItems - (addedButtons.element as Iterable<AnimatedItem>)
                CoreUtils.closePanel(session, panel, false)
                return Unit
            }
        }
    }
}

// DislikeAction's name for Analytics.logEvent.
private fun Analytics.logEventWithParams(name: String, filler: (android.os.Bundle) -> Any?) = logEvent(name, filler)
