/*
 * Abstract circular node. Subclasses supply the centre as fractions of the session's zoom (x) and
 * baseHeight (y), plus a radius scale. The radius combines progress scale, zoom and that scale,
 * divided by MenuUtils.computeScale. drawNode optionally paints an emphasis halo and then a
 * textured or plain white gradient fill; drawOutline strokes the rim with getStrokePaint. The
 * selected flag doubles as the pressed and active state, and hit testing is a distance check
 * against the radius.
 */
package app.hint;

import app.game.GameFlowCallback;
import app.game.MainGameActivityHelper;

import app.render.NailDrawer;
import app.render.ShapeDrawer;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public abstract class CircleNode extends ColoredItem {
   public boolean selected;
   /**
    * Always true here; subclasses override isSelectable to gate hitTest instead.
    */
   public final boolean selectable = true;

   public abstract float getWidthRatio();

   public abstract float getHeightRatio();

   public abstract float getRadiusScale();

   public boolean isSelectable() {
      return this.selectable;
   }

   public boolean isEmphasized() {
      boolean emphasized;
      // Emphasised while selected, or whenever the session reports being in its time window.
      if (!this.selected && !this.getGame().isInTimeWindow()) {
         emphasized = false;
      } else {
         emphasized = true;
      }

      return emphasized;
   }

   public boolean isRing() {
      return false;
   }

   public float getRadius() {
      // The trailing +1 keeps the radius at 1 when the product is 0. Example: progress 1, zoom
      // 1000, scale 0.05 and computeScale 2 give 25 + 1 = 26.
      return this.getProgressScale() * this.getGame().zoom * this.getRadiusScale() / MenuUtils.computeScale(this.getGame()) + 1.0F;
   }

   public float getCenterX() {
      return this.getGame().zoom * this.getWidthRatio();
   }

   public float getCenterY() {
      return this.getGame().baseHeight * this.getHeightRatio();
   }

   public Paint getStrokePaint() {
      Paint paint = GraphicsUtils.sharedPaint;
      paint.reset();
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.STROKE);
      if (this.isRing()) {
         // Rings use a stroke of 2.5% of the radius and a fixed colour while selected, RING_COLOR
         // otherwise.
         paint.setStrokeWidth(this.getRadius() * 0.025F);
         paint.setColor(this.selected ? -12303292 : GraphicsUtils.RING_COLOR);
      } else {
         float radius;
         float factor;
         // Other nodes use their own colour, with a stroke of 15% of the radius when emphasised
         // and 10% otherwise; a radius of 26 gives 3.9 or 2.6.
         if (this.isEmphasized()) {
            radius = this.getRadius();
            factor = 0.15F;
         } else {
            radius = this.getRadius();
            factor = 0.1F;
         }

         paint.setStrokeWidth(radius * factor);
         paint.setColor(this.getColor());
      }

      return paint;
   }

   public void drawNode(Canvas canvas, boolean textured, boolean filled, Integer alpha) {
      // Halo: a filled translucent disc, red at alpha 100 when highlighted, otherwise dimColor at
      // alpha 50.
      if (this.isEmphasized()) {
         float centerX = this.getCenterX();
         float centerY = this.getCenterY();
         float radius = this.getRadius();
         Paint paint = GraphicsUtils.sharedPaint;
         paint.reset();
         paint.setTextAlign(Paint.Align.LEFT);
         paint.setAntiAlias(true);
         paint.setStyle(Paint.Style.FILL);
         int color;
         int colorAlpha;
         if (this.isHighlighted()) {
            color = GraphicsUtils.RED;
            colorAlpha = 100;
         } else {
            color = MenuUtils.dimColor;
            colorAlpha = 50;
         }

         paint.setColor(GraphicsUtils.withAlpha(color, colorAlpha));
         canvas.drawCircle(centerX, centerY, radius, paint);
      }

      if (filled) {
         // createdAt is passed negated to the gradient builder in both fill branches.
         long createdAt = this.createdAt;
         if (textured) {
            float centerX = this.getCenterX();
            float centerY = this.getCenterY();
            float radius = this.getRadius();
            Paint paint = GraphicsUtils.sharedPaint;
            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            MainGameActivityHelper activity = LevelProgress.activeGame;
            Bitmap bitmap = activity.loadBitmap(IconResource.PLACEHOLDER, true);
            // The fill tiles the placeholder bitmap as a shader, with a GameFlowCallback of kind 6
            // bound to this node and that bitmap.
            paint.setShader(GraphicsUtils.createTileShader(bitmap, new GameFlowCallback(6, this, bitmap)));
            // Selection wins over highlight: selected nodes are brightened by 40, and only
            // unselected highlighted nodes get the default matrix of kind 2.
            if (this.selected) {
               paint.setColorFilter(new ColorMatrixColorFilter(NailDrawer.brightnessMatrix(40.0F)));
            } else if (this.isHighlighted()) {
               paint.setColorFilter(new ColorMatrixColorFilter(ShapeDrawer.createDefaultMatrix(2)));
            }

            // A null alpha draws the textured disc fully opaque.
            paint.setAlpha(alpha != null ? alpha.intValue() : 255);
            canvas.drawCircle(centerX, centerY, radius, paint);
            centerX = this.getCenterX();
            centerY = this.getCenterY();
            radius = this.getRadius();
            // The reset drops the tile shader and colour filter before the translucent white
            // gradient, from alpha 0 to 80, is laid over the disc.
            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            LevelSession session = this.getGame();
            int white = GraphicsUtils.WHITE;
            paint.setShader(MenuUtils.createGradient(session, GraphicsUtils.withAlpha(white, 0), GraphicsUtils.withAlpha(white, 80), -createdAt, 24));
            canvas.drawCircle(centerX, centerY, radius, paint);
         } else {
            float centerX = this.getCenterX();
            float centerY = this.getCenterY();
            float radius = this.getRadius();
            Paint paint = GraphicsUtils.sharedPaint;
            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            int white = GraphicsUtils.WHITE;
            paint.setColor(GraphicsUtils.withAlpha(white, 150));
            // The untextured fill is a white gradient from alpha 150 to 250.
            paint.setShader(MenuUtils.createGradient(this.getGame(), GraphicsUtils.withAlpha(white, 150), GraphicsUtils.withAlpha(white, 250), -createdAt, 24));
            canvas.drawCircle(centerX, centerY, radius, paint);
         }
      }
   }

   // Bit 1 of mask resets textured to false, bit 2 turns on the fill.
   public static void drawDefault(CircleNode node, Canvas canvas, boolean textured, int mask) {
      // Example: mask 5 forces textured to false and leaves the fill off, so only a possible halo
      // is drawn.
      if ((mask & 1) != 0) {
         textured = false;
      }

      node.drawNode(canvas, textured, (mask & 2) != 0, null);
   }

   public void drawOutline(Canvas canvas, boolean withMaskFilter) {
      float centerX = this.getCenterX();
      float centerY = this.getCenterY();
      float radius = this.getRadius();
      Paint paint = this.getStrokePaint();
      // The blur mask is added only when the node is selected and the caller asks for it. The
      // paint is shared, so it carries the filter until its next reset.
      if (this.selected && withMaskFilter) {
         paint.setMaskFilter(MenuUtils.createBlurFilter());
      }

      canvas.drawCircle(centerX, centerY, radius, paint);
   }

   @Override
   public boolean isActive() {
      return this.selected;
   }

   @Override
   public void setPressed(boolean pressed) {
      // Pressing writes selected, so touch state, isActive and emphasis all read the same flag.
      this.selected = pressed;
   }

   @Override
   public boolean hitTest(VPos position) {
      // Unselectable nodes never report a hit. Example: centre (100, 200), radius 26, touch (120,
      // 215) gives distance 25 ≤ 26, which is a hit.
      if (this.isSelectable()) {
         float centerX = this.getCenterX();
         double dx = position.x - centerX;
         float centerY = this.getCenterY();
         if ((float)Math.hypot(dx, position.y - centerY) <= this.getRadius()) {
            return true;
         }
      }

      return false;
   }
}
