/*
 * Mode 0 logs signin_success with the Boolean result as p1. Any other mode takes a ColoredItem and
 * enters its loaded level directly if the name is "lev37.ps". Otherwise it starts a level through
 * the screen's world list.
 */
package app.game;

import app.hint.ColoredItem;
import app.hint.GameHolder;
import app.imagecache.LevelList;
import com.solderio.global.LevelProgress;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SignInResultHandler implements Function1 {
  public final MainGameActivityHelper screen;
  public final int mode;

  public SignInResultHandler(MainGameActivityHelper mainGameActivityHelper, int mode) {
    this.mode = mode;
    this.screen = mainGameActivityHelper;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.mode) {
      case 0:
        // The result is logged as text, e.g. true is sent as p1 = "true".
        Pair pair = new Pair("p1", String.valueOf(((Boolean)obj).booleanValue()));
        MainGameActivityHelper.eventLogger.logEventWithArgs("signin_success", pair);
        return Unit.INSTANCE;

      default:
        // The cast throws ClassCastException if obj is not a ColoredItem.
        GameHolder item = (ColoredItem)obj;
        String levelName = item.getGame().getLoadedLevelName();
        if (levelName.equals("lev37.ps")) {
          MainGameActivityHelper screen1 = this.screen;
          LevelProgress.enterLevel(screen1, item.getGame().getLoadedLevelName(), true);
        } else {
          LevelList world = this.screen.worldList;
          world.startLevel(true);
        }
        return Unit.INSTANCE;
    }
  }
}
