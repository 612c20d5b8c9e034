/*
 * Tappable toggle drawn as a small tab with a chevron, placed from the session zoom and the world
 * objects' offset. findTarget marks the icon pressed through tap() on a hit and hands back the
 * position as drag state. onRelease calls release(), and update toggles the world objects'
 * expanded state and refreshes the session's targets. The chevron points one way when the offset
 * is 0 and the other way otherwise, so it follows the panel's state.
 */
package app.hint;

import app.board.Store;

import app.game.BoardView;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class ChevronIcon extends AnimatedItem implements Store {
   public final LevelSession game;
   public final Paint strokePaint;
   public final Paint fillPaint;

   public ChevronIcon(LevelSession game) {
      super();
      this.game = game;
      // The fill paint is a fixed light grey. The second paint is that colour adjusted in
      // brightness by 60 and is used while pressed.
      Paint paint = new Paint();
      Paint shared = GraphicsUtils.sharedPaint;
      paint.setColor(Color.rgb(213, 216, 220));
      paint.setStyle(Paint.Style.FILL);
      this.fillPaint = paint;
      paint = new Paint();
      paint.setColor(GraphicsUtils.adjustBrightness(this.fillPaint.getColor(), 60));
      paint.setStyle(Paint.Style.FILL);
      this.strokePaint = paint;
   }

   @Override
   public LevelSession getGame() {
      return this.game;
   }

   public RectF getBounds() {
      LevelSession session = this.game;
      float zoom = session.zoom;
      // The tab is zoom/48 wide and zoom/24 tall. Its left edge sits zoom/48 left of (1 - offset)
      // * zoom, and it is vertically centred. Example: zoom 960 and offset 0 give left 940, width
      // 19, and height 40 around baseHeight/2.
      float left = (1.0F - session.worldObjects.getOffset()) * zoom - zoom / 24.0F / 2.0F;
      float top = session.baseHeight / 2.0F - session.zoom / 24.0F / 2.0F;
      return new RectF(left, top, left + session.zoom / 24.0F / 2.0F * 0.95F, top + session.zoom / 24.0F);
   }

   @Override
   public void draw(Canvas canvas) {
      RectF bounds = this.getBounds();
      float position;
      // A position of 0.75 puts the chevron arms near the right and the apex near the left, so it
      // points left. A position of 0.25 mirrors it to point right.
      if (this.game.worldObjects.getOffset() == 0.0F) {
         position = 0.75F;
      } else {
         position = 0.25F;
      }

      Path path = GraphicsUtils.sharedPath;
      path.reset();
      LevelSession session = this.game;
      // The right corners extend half a tab width above and below the bounds, so the shape widens
      // toward the right edge.
      path.moveTo(bounds.right, bounds.top - session.zoom / 24.0F / 2.0F);
      path.lineTo(bounds.left, bounds.top);
      path.lineTo(bounds.left, bounds.bottom);
      path.lineTo(bounds.right, bounds.bottom + session.zoom / 24.0F / 2.0F);
      canvas.drawPath(path, this.pressed ? this.strokePaint : this.fillPaint);
      // A new outline paint is made on each draw with rounded corners of radius 8; it is then
      // reused, thinner, for the chevron lines.
      Paint outline = new Paint();
      outline.setAntiAlias(true);
      outline.setColor(BoardView.FILL_COLOR);
      outline.setStyle(Paint.Style.STROKE);
      outline.setStrokeWidth(session.zoom * 0.004F);
      outline.setPathEffect(new CornerPathEffect(8.0F));
      canvas.drawPath(path, outline);
      outline.setStrokeWidth(session.zoom * 0.002F);
      // Two chevrons drawn slightly apart give the arrow its thickness.
      drawChevron(canvas, bounds, position, this, outline, -session.zoom / 400.0F);
      // The offsets are ±zoom/400; e.g. zoom 800 puts the two strokes 4 pixels apart.
      drawChevron(canvas, bounds, position, this, outline, session.zoom / 400.0F);
   }

   @Override
   public void onDrag(VPos position, Object state) {
   }

   @Override
   public boolean hitTest(VPos position) {
      return this.getBounds().contains(position.x, position.y);
   }

   @Override
   public void update() {
      LevelSession session = this.game;
      session.worldObjects.toggleExpanded();
      session.refreshTargets();
   }

   @Override
   public Object findTarget(VPos position) {
      // Returning null on a miss means no drag state exists, so later callbacks only follow a hit.
      if (this.hitTest(position)) {
         this.tap();
         return position;
      } else {
         return null;
      }
   }

   @Override
   public void onRelease(VPos position, Object state) {
      this.release();
   }

   @Override
   public void onCancel(Object state) {
   }

   public static final void drawChevron(Canvas canvas, RectF bounds, float position, ChevronIcon icon, Paint paint, float offset) {
      // The first arm runs from the width fraction position at 1/8 height to the apex at
      // mid-height. The apex x is zoom/48 * (1 - position) from the left edge. The second arm
      // returns to the same x at 7/8 height.
      float startX = bounds.left + bounds.width() * position + offset;
      float top = bounds.top;
      float eighth = bounds.height() / 8.0F;
      float left = bounds.left;
      LevelSession session = icon.game;
      canvas.drawLine(startX, top + eighth, left + session.zoom / 24.0F / 2.0F * (1.0F - position) + offset, bounds.top + bounds.height() / 2.0F, paint);
      float midX = bounds.left + session.zoom / 24.0F / 2.0F * (1.0F - position) + offset;
      top = bounds.top;
      float height = bounds.height();
      left = bounds.left;
      float width = bounds.width();
      canvas.drawLine(midX, top + height / 2.0F, left + width * position + offset, bounds.height() * 7 / 8.0F + bounds.top, paint);
   }
}
