/*
 * Circular play button with a triangle glyph, centred at 0.06 of zoom across, at the LayoutMath
 * height, with radius scale 0.05. It takes touches only while active is set, and it is emphasised
 * only while selected, not in the session's time window. It turns a fixed alternate colour
 * whenever any objects are selected. update appends startSimul to the snapshot history and
 * refreshes the session state.
 */
package app.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.SimulCommand;

public final class TriangleNode extends CircleNode {
   public final LevelSession game;
   public final float sizeFactor;
   public final float heightFactor;
   public boolean active;
   public static final LayoutMath Companion = new LayoutMath();

   public TriangleNode(LevelSession game) {
      super();
      this.game = game;
      this.sizeFactor = 0.06F;
      this.heightFactor = 0.05F;
   }

   @Override
   public LevelSession getGame() {
      return this.game;
   }

   @Override
   public float getWidthRatio() {
      return this.sizeFactor;
   }

   @Override
   public float getHeightRatio() {
      return LayoutMath.computeRatio(this.game);
   }

   @Override
   public float getRadiusScale() {
      return this.heightFactor;
   }

   @Override
   public boolean isSelectable() {
      // active starts false, so the button ignores touches until it is set.
      return this.active;
   }

   @Override
   public boolean isEmphasized() {
      return this.selected;
   }

   @Override
   public boolean isHighlighted() {
      return false;
   }

   @Override
   public int getColor() {
      return this.game.selectedObjects.isEmpty() ? super.getColor() : -65536;
   }

   @Override
   public void draw(Canvas canvas) {
      // Mask 5 forces textured off and leaves fill off, so this call only draws the halo while
      // selected.
      CircleNode.drawDefault(this, canvas, false, 5);
      this.drawOutline(canvas, false);
      float radius;
      if (this.selected) {
         // The glyph grows by 20% while selected.
         radius = this.getRadius() * 1.2F;
      } else {
         radius = this.getRadius();
      }

      Path path = GraphicsUtils.sharedPath;
      path.reset();
      // The vertices sit at x - 0.4r (top and bottom, ±0.6r) and a tip at x + 0.6r. Example: r 30
      // gives a back edge 12 left of centre and a tip 18 right of it.
      path.moveTo(this.getCenterX() - radius * 0.4F, this.getCenterY() - radius * 0.6F);
      path.lineTo(this.getCenterX() - radius * 0.4F, this.getCenterY() + radius * 0.6F);
      path.lineTo(this.getCenterX() + radius * 0.6F, this.getCenterY());
      path.lineTo(this.getCenterX() - radius * 0.4F, this.getCenterY() - radius * 0.6F);
      Paint paint = GraphicsUtils.sharedPaint;
      paint.reset();
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(this.getColor());
      canvas.drawPath(path, paint);
   }

   @Override
   public void update() {
      LevelSession session = this.game;
      // The command is queued before refreshState so that the refresh sees it.
      session.snapshotHistory.add(SimulCommand.startSimul);
      session.refreshState();
   }
}
