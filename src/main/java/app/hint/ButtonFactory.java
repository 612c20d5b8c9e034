/*
 * Helpers for the hint screens: building an ActionButton with optional defaults, drawing an X
 * inside a square, and restarting the loaded level. createActionButton fills defaulted arguments
 * from MenuUtils before it reads the specs' sizes. resetLevel clears the level's saved state,
 * reloads it, then leaves the history holding only the new path.
 */
package app.hint;

import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import kotlin.jvm.functions.Function0;

public abstract class ButtonFactory {
   // Each set bit of defaults replaces the matching argument with its default value.
   public static ActionButton createActionButton(LevelSession game, AnimSpec vertical, SizeHolder size, AnimSpec horizontal, boolean showFrame, Integer tint, Function0 action, int defaults) {
      // Example: defaults 30 (2+4+8+16) replaces size with 0.04 and horizontal with 0.5, forces
      // the frame on and drops the tint; vertical and action are always used as passed.
      if ((defaults & 2) != 0) {
         size = MenuUtils.createSpacing(0.04);
      }

      if ((defaults & 4) != 0) {
         horizontal = MenuUtils.createSize(0.5);
      }

      if ((defaults & 8) != 0) {
         showFrame = true;
      }

      if ((defaults & 16) != 0) {
         tint = null;
      }

      boolean altTheme = MenuUtils.isFlagSet();
      // horizontal and size are dereferenced here, so a caller passing null for them must also set
      // bits 4 and 2.
      return new ActionButton(game, showFrame, tint, action, horizontal.size, vertical.size, size.value, altTheme);
   }

   public static final void drawCross(Canvas canvas, VPos origin, float size) {
      Paint paint = GraphicsUtils.sharedPaint;
      // The Paint is shared with other drawing code, so it is reset before this code sets its own
      // style.
      paint.reset();
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setColor(-65536);
      paint.setStrokeWidth(0.13F * size);
      // Stroke and inset scale with size: for size 100 the stroke is 13 and both lines run from 20
      // to 80 on each axis, inside the square at origin.
      float inset = 0.2F * size;
      float x = origin.x;
      float left = x + inset;
      float y = origin.y;
      float right = x + size - inset;
      float bottom = y + size - inset;
      float top = y + inset;
      canvas.drawLine(left, top, right, bottom, paint);
      canvas.drawLine(left, bottom, right, top, paint);
   }

   public static final void resetLevel(LevelSession game) {
      // The stored save is cleared before the reload.
      game.host.getAppData().forLevel(game.getLoadedLevelName()).setSavedLevel(null);
      String levelName = game.getLoadedLevelName();
      GameUtils.loadLevelInto(game.host, levelName, 6);
      String path = game.currentLevelPath;
      // If the reload leaves no current path, the history is left as it was.
      if (path != null) {
         ArrayList history = game.levelHistory;
         history.clear();
         history.add(path);
      }
   }
}
