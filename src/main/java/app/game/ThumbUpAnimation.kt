/*
 * Animates a thumbs-up icon as a coroutine. After one second, it passes a moved copy of the icon
 * to the session's setUiControls every 10 ms for up to 600 ms. About 2.5 seconds later, it hands
 * that popup to TextEffects for removal if it is still the last one.
 */
package app.game

import app.hint.ButtonWidget
import app.hint.SizeHolder
import app.hint.TextEffects
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelSession
import kotlinx.coroutines.delay

class ThumbUpAnimation(val scene:LevelSession, val icon:ButtonWidget, val config:SizeHolder) {

 suspend fun run() {
  delay(1000)
  val lastTime = System.currentTimeMillis()
  val durationMs = 600

  // keeps moving the icon while the time lasts and it is the only popup
  while (GraphicsUtils.isElapsedWithin(durationMs, lastTime) && scene.popups.size == 1) {
   // The fraction of the 600 ms that has passed: at 300 ms it is 0.5, giving x 0.35 and a y factor
   // of 0.75.
   var rate = (System.currentTimeMillis() - lastTime).toFloat() / durationMs
   if (rate > 1) rate = 1f

   // 0.5 -> 0.2
   val xmove = 0.5f - 0.3f * rate
   val ymove = 1 - 0.5f * rate // 1  -> 0.5,
   var yRate = ymove
   if (ymove < 0.5f) yRate = 0.5f

   val ypos = config.value * yRate
   val b = icon.copy(x = xmove, y = ypos)
   scene.showPopup(b)
   delay(10)
  }

  // last throws if the controls are empty; this is the popup to compare against after the wait.
  val target = scene.popups.last()
  delay(2500)
  val tt = scene.popups.lastOrNull()
  // The identity check keeps a popup added during the wait from being removed in its place.
  if (tt != null && tt === target && tt is ButtonWidget) {
   TextEffects.spawnRemovable(scene, tt)
  }
 }
}

private val LevelSession.popups get() = uiControls
private fun LevelSession.showPopup(popup: ButtonWidget) = setUiControls(popup)
