/*
 * Wraps a Function0 in a BackButton: the constructor forwards position, size, frame, tint and
 * theme to BackButton with a fixed true flag, and each update() call invokes the stored action.
 */
package app.hint;

import com.solderio.global.LevelSession;
import kotlin.jvm.functions.Function0;

public final class ActionButton extends BackButton {
   public final Function0 action;

   public ActionButton(LevelSession game, boolean showFrame, Integer tint, Function0 action, float horizontal, float vertical, float size, boolean altTheme) {
      super(game, horizontal, vertical, size, showFrame, tint, true, altTheme);
      this.action = action;
   }

   @Override
   public final void update() {
      this.action.invoke();
   }
}
