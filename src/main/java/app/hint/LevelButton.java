/*
 * A bitmap menu button that draws the menu title under its icon, but only on the level named
 * lev37.ps and only while not pressed. On update it opens the menu through a MenuAction of kind 0.
 * It runs that action at once when the simulation is idle; otherwise it hands it to runWhenIdle
 * wrapped in a WrappedAction.
 */
package app.hint;

import com.solderio.R;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import app.util2.CoreUtils;
import app.game.WrappedAction;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class LevelButton extends BitmapNode {
   public final boolean showLabel;

   public LevelButton(LevelSession game, float position, float size, IconResource icon, boolean showLabel) {
      super(game, position, size, icon);
      this.showLabel = showLabel;
   }

   @Override
   public final void draw(Canvas canvas) {
      super.draw(canvas);
      // Skipped while pressed, so the caption is hidden during a press.
      if (!this.pressed) {
         LevelSession game = this.game;
         // Only this one level name gets the caption; on other levels just the bitmap is drawn.
         if ("lev37.ps".equals(game.getLoadedLevelName())) {
            String label = GameUtils.getString2(R.string.menu_title);
            VPos origin = CoreUtils.getSize(this);
            // x is 0.65 of the scaled padding right of the origin, and y is 1.23 scaled heights
            // down from it.
            float x = CoreUtils.scaledPadding(this) * 0.65F + origin.x;
            origin = CoreUtils.getSize(this);
            float y = CoreUtils.scaledHeight(this) * 1.23F + origin.y;
            Paint paint = GraphicsUtils.sharedPaint;
            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            // The reset sets LEFT, and this overrides it with CENTER, so x marks the middle of the
            // text.
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(CoreUtils.scaledPadding(this) * 0.28F);
            Typeface typeface = game.host.typeface;
            paint.setTypeface(typeface);
            canvas.drawText(label, x, y, paint);
         }
      }

   }

   @Override
   public final void update() {
      MenuAction action = new MenuAction(this, 0);
      LevelSession game = this.game;
      if (game.getSimulation().idle) {
         action.invoke();
      } else {
         game.runWhenIdle(new WrappedAction(2, action));
      }
   }
}
