/*
 * Applies a rule widget to a level session and returns Unit, so it can be used as a Kotlin
 * callback. Mode 1 adds the widget to the session's control list; any other mode makes it a
 * removable text effect.
 */
package app.game;

import app.hint.ButtonWidget;
import app.hint.TextEffects;
import com.solderio.global.LevelSession;
import java.util.Collection;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ApplyRuleAction implements Function0 {
  public final LevelSession game;
  public final ButtonWidget rule;
  public final int mode;

  public ApplyRuleAction(LevelSession game, ButtonWidget rule, int mode) {
    this.mode = mode;
    this.game = game;
    this.rule = rule;
  }

  @Override
  public Object invoke() {
    // Every mode except 1 spawns the rule as removable text. Mode 1 sets uiControls to CollectionsKt.plus
    // of the controls and the rule.
    switch (mode) {
      case 0:
        TextEffects.spawnRemovable(this.game, this.rule);
        break;

      case 1:
        {
          LevelSession session = this.game;
          // CollectionsKt.plus builds a new list rather than changing the old one. Code that still
          // holds the previous list reference will not see the rule.
          session.uiControls = CollectionsKt.plus((Collection)(session.uiControls), this.rule);
          break;
        }
      case 2:
        TextEffects.spawnRemovable(this.game, this.rule);
        break;

      case 3:
        TextEffects.spawnRemovable(this.game, this.rule);
        break;

      default:
        TextEffects.spawnRemovable(this.game, this.rule);
        break;
    }
    return Unit.INSTANCE;
  }
}
