/*
 * Handles a thumbs-up press as a no-argument callback. It counts and logs the like, stamps the
 * rate timer and schedules a follow-up action on the session. It then appends the held UI controls
 * to the session, marks the like button and may append a rate-offer label. The offer needs the
 * rate flag on, the rate dialog not due, and either no earlier rate opening or the online
 * override. It then depends on the flagged level count and the like and dislike tallies in
 * AppData. Even when those pass, the label is added only for instances built with thumbupHint
 * true.
 */
package app.game

import app.game.BundleFiller as LoggerAction
import app.game.DebugActionTask as RateCallback
import app.game.TutorialAction as RateClickAction
import com.solderio.global.AppData
import app.hint.ButtonWidget
import app.hint.CanvasDrawable
import app.hint.MenuUtils
import app.util2.CoreUtils
import app.util3.Helpers
import com.solderio.R
import com.solderio.global.LevelSession
import kotlin.jvm.internal.Ref

class LikeAction(val v: LevelSession, val uiControls : Ref.ObjectRef<Collection<CanvasDrawable>>,val thumbupHint:Boolean, val likeButton:ButtonWidget) : () -> Unit {
 override fun invoke() {
  v.host.getAppData().likesNum++
  val eventLogger = MainGameActivityHelper.eventLogger
  eventLogger.logEvent("like", LoggerAction(eventLogger, 8))
  RankingRateUtils.lastTimestamp = System.currentTimeMillis()
  v.postDelayed(3000, PuzzleAction(v, 3))
  // Appends whatever the Ref holds at call time, so controls removed earlier come back ahead of
  // any rate label added below.
  v.uiControls = v.uiControls + uiControls.element

  CoreUtils.updateLikeButton(v, likeButton, true)

  if (FeatureFlags.rateOfferEnabled && RankingRateUtils.shouldShowRateDialog(v).not()) {
   // The string must equal "true" exactly; a missing key or any other value leaves the check to
   // isRateOpened alone.
   var dialogNotTooMuchOpened = v.host.getAppData().isRateOpened().not() || v.host.getAppData().onlineConfig("likeRateAfterBigRate") == "true"
   if (dialogNotTooMuchOpened) {
    val levelsCompleted = v.host.worldList.countFlaggedLevels()
    val levelsRequired = v.host.getAppData().onlineConfigInt("thumbUpRateLevCount") ?: 5
    // With the defaults, 5 or more flagged levels pass here; exactly 4 pass only through the like
    // test below, and 3 or fewer never pass.
    var run = levelsCompleted >= levelsRequired
    if (run == false) {
     var completedLevels = v.host.worldList.countFlaggedLevels()
     var levelsForCondition2 = v.host.getAppData().onlineConfigInt("thumbUpRateLevCount2") ?: 4
     var condition2Levels = completedLevels >= levelsForCondition2
     if (condition2Levels) {
      val appData = v.host.getAppData()
      // likesNum was already raised at the top, so the press being handled counts toward the two
      // likes.
      var like2dislike0 = appData.likesNum >= 2 && appData.dislikesNum == 0
      run = like2dislike0
     }
    }
    if (run) {
     if (thumbupHint) {
      MainGameActivityHelper.eventLogger.logSimpleEvent("rate_button_shown_thumbup")
      Helpers.preloadReviewInfo(v.host)
      v.uiControls = v.uiControls +
        MenuUtils.createLabel(v, R.string.rate_offer_text,
          MenuUtils.createSize(0.18), MenuUtils.createSizeWithDefault(0.85), MenuUtils.createSpacing(0.02),
          false, false, RateClickAction(v, "thumbup", RateCallback(0)))
     }

    }
   }
  }
 }
}

// LikeAction's names for members that stand under other names in AppData and Analytics.
private fun AppData.isRateOpened() = isRateOpened
private fun Analytics.logSimpleEvent(name: String) = logEvent(name)
