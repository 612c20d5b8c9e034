package app.hint;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solderio.global.LevelSession;

/**
 * Round button with a cross in it (the close button of the menus, the stop button of a running
 * simulation). Its centre is horizontal × zoom and vertical × baseHeight, its radius scales with
 * size. showFrame fills the circle, tint is the fill's alpha (null is opaque), altTheme picks the
 * textured fill. A non-interactive button leaves the HUD as it is when pressed. Subclasses give the
 * action in update.
 */
public abstract class BackButton extends CircleNode {
   public final LevelSession game;
   public final float horizontal;
   public final float vertical;
   public final float size;
   public final boolean showFrame;
   public final Integer tint;
   public final boolean interactive;
   public final boolean altTheme;

   public BackButton(LevelSession game, float horizontal, float vertical, float size, boolean showFrame, Integer tint, boolean interactive, boolean altTheme) {
      this.game = game;
      this.horizontal = horizontal;
      this.vertical = vertical;
      this.size = size;
      this.showFrame = showFrame;
      this.tint = tint;
      this.interactive = interactive;
      this.altTheme = altTheme;
   }

   /**
    * A hidden button is neither drawn nor hit.
    */
   public boolean canShow() {
      return true;
   }

   @Override
   public LevelSession getGame() {
      return this.game;
   }

   @Override
   public float getWidthRatio() {
      return this.horizontal;
   }

   @Override
   public float getHeightRatio() {
      return this.vertical;
   }

   @Override
   public float getRadiusScale() {
      return this.size;
   }

   @Override
   public boolean isInteractive() {
      return this.interactive;
   }

   @Override
   public boolean isVisible() {
      return this.canShow();
   }

   @Override
   public boolean isSelectable() {
      return this.canShow();
   }

   @Override
   public void draw(Canvas canvas) {
      if (!this.canShow()) {
         return;
      }
      this.drawNode(canvas, this.altTheme, this.showFrame, this.tint);
      this.drawOutline(canvas, true);
      // The cross spans 40% of the radius each side of the centre, in the outline's paint.
      Paint paint = this.getStrokePaint();
      float arm = this.getRadius() * 0.4F;
      float centerX = this.getCenterX();
      float centerY = this.getCenterY();
      canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, paint);
      canvas.drawLine(centerX - arm, centerY + arm, centerX + arm, centerY - arm, paint);
   }
}
