/*
 * One-argument callback for a shake prompt; its argument is ignored. A nonzero kind logs the skip
 * event with the suffix and resets the sensor game. Kind 0 logs the first-video event with the
 * count of flagged levels as "p1", opens the sensor video, and then resets. Both return Unit.
 */
package app.hint;

import kotlin.jvm.functions.Function1;

import kotlin.Pair;
import kotlin.Unit;

import app.game.Analytics;
import app.game.MainGameActivityHelper;

import app.imagecache.LevelList;

import app.util3.Helpers;

import com.solderio.global.LevelSession;

public final class ShakeVideoAction implements Function1 {
   public final MainGameActivityHelper owner;
   public final LevelSession game;
   public final String suffix;
   public final int kind;

   public ShakeVideoAction(MainGameActivityHelper owner, String suffix, LevelSession game, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.suffix = suffix;
      this.game = game;
   }

   @Override
   public Object invoke(Object argument) {
      int kindValue = this.kind;
      if (kindValue != 0) {
         Analytics logger = MainGameActivityHelper.eventLogger;
         logger.logEventWithArgs("shake_skip_video".concat(this.suffix));
         Helpers.resetSensorGame(this.owner, this.game);
         return Unit.INSTANCE;
      } else {
         Analytics logger = MainGameActivityHelper.eventLogger;
         String eventSuffix = this.suffix;
         LevelList levels = this.owner.worldList;
         // The count is converted to a string because event parameters are passed as string pairs
         // here.
         Pair[] params = new Pair[]{new Pair("p1", String.valueOf(levels.countFlaggedLevels()))};
         logger.logEventWithArgs("shake_first_video".concat(eventSuffix), params);
         // The video is opened before the reset, with false as its flag.
         Helpers.openSensorVideo(this.game, false);
         Helpers.resetSensorGame(this.owner, this.game);
         return Unit.INSTANCE;
      }
   }
}
