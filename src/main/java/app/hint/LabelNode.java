/*
 * Circular text button centred at the size fraction of zoom across and 0.94 of baseHeight down,
 * with radius scale 1/60. Drawing strokes the outline, blurred while selected, and then centres
 * the text in a fixed colour. update runs the supplied callback.
 */
package app.hint;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solderio.global.LevelSession;

import kotlin.jvm.functions.Function0;

public final class LabelNode extends CircleNode {
   public final float size;
   public final float heightRatio;
   public final float radiusRatio;
   public final String text;
   public final Function0 callback;
   public final LevelSession game;

   public LabelNode(String text, float size, LevelSession game, Function0 callback) {
      super();
      this.text = text;
      this.size = size;
      this.heightRatio = 0.94F;
      this.radiusRatio = 0.016666668F;
      this.game = game;
      this.callback = callback;
   }

   @Override
   public LevelSession getGame() {
      return this.game;
   }

   @Override
   public float getWidthRatio() {
      return this.size;
   }

   @Override
   public float getHeightRatio() {
      return this.heightRatio;
   }

   @Override
   public float getRadiusScale() {
      return this.radiusRatio;
   }

   @Override
   public void draw(Canvas canvas) {
      this.drawOutline(canvas, true);
      float x = this.getCenterX();
      // The baseline is moved down half a radius so that text sized at 1.2 radii sits roughly
      // centred in the circle.
      float y = this.getCenterY() + this.getRadius() * 0.5F;
      // A fresh Paint is used, so the text does not inherit state from the shared paint.
      Paint paint = new Paint();
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setColor(-16776961);
      paint.setTextSize(this.getRadius() * 1.2F);
      canvas.drawText(this.text, x, y, paint);
   }

   @Override
   public void update() {
      this.callback.invoke();
   }
}
