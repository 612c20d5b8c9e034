/*
 * Abstract base for a tappable node drawn from a bitmap icon. Position, bounds, size, left edge
 * and hit testing are all delegated to CoreUtils helpers that take this node. The bitmap comes
 * from the session's image cache at the node's scaled size. It is placed at the node's position
 * and enlarged while pressed. Drawing borrows the shared matrix and paint from GraphicsUtils and
 * resets them before each use.
 */
package app.hint;

import kotlin.jvm.functions.Function0;

import app.util.SupportUtils;

import app.util2.CoreUtils;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.ImageCache;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class BitmapNode extends AnimatedItem implements Interactive, SizedNode {
   public final float baseSize;
   public final float aspect;
   public final IconResource image;
   public final float scaleFactor;
   public final LevelSession game;

   public BitmapNode(LevelSession game, float baseSize, float aspect, IconResource image) {
      // With this constructor scaleFactor is 0, so getRelativeHeight returns a constant 0.03.
      this(game, baseSize, aspect, image, 0.0F);
   }

   public BitmapNode(LevelSession game, float baseSize, float aspect, IconResource image, float scaleFactor) {
      super();
      this.game = game;
      this.baseSize = baseSize;
      this.aspect = aspect;
      this.image = image;
      this.scaleFactor = scaleFactor;
   }

   @Override
   public LevelSession getGame() {
      return this.game;
   }

   @Override
   public VPos getPosition() {
      return CoreUtils.getSize(this);
   }

   @Override
   public RectF getBounds() {
      return CoreUtils.getBounds(this);
   }

   @Override
   public float getSize() {
      return CoreUtils.scaledPadding(this);
   }

   @Override
   public boolean isHidden() {
      // Reports the session's loaded flag directly.
      return this.game.loaded;
   }

   @Override
   public float getHeight() {
      ImageCache cache = this.game.simulator;
      float size = CoreUtils.scaledPadding(this);
      Bitmap bitmap = cache.getTileBitmap(this.image, size);
      float aspect = this.aspect;
      float bitmapHeight = (float)bitmap.getHeight();
      // Scales aspect by the bitmap's height-to-width ratio; e.g. aspect 2 with a 100×50 bitmap
      // gives 2 * 50 / 100 = 1.
      return aspect * bitmapHeight / (float)bitmap.getWidth();
   }

   @Override
   public float getScale() {
      return this.baseSize;
   }

   @Override
   public void draw(Canvas canvas) {
      ImageCache cache = this.game.simulator;
      float size = CoreUtils.scaledPadding(this);
      Bitmap bitmap = cache.getTileBitmap(this.image, size);
      Matrix matrix = GraphicsUtils.sharedMatrix;
      // The matrix is shared, so it is reset to clear any transform left by an earlier drawer.
      matrix.reset();
      GraphicsUtils.setTranslation(matrix, CoreUtils.getSize(this));
      if (this.pressed) {
         // preScale applies after the translation in matrix order, so the bitmap grows by 20%
         // about its placed corner rather than moving.
         matrix.preScale(1.2F, 1.2F);
      }

      Paint paint = GraphicsUtils.sharedPaint;
      paint.reset();
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setAntiAlias(true);
      canvas.drawBitmap(bitmap, matrix, paint);
   }

   @Override
   public void runAction(Function0 handler) {
      SupportUtils.checkAndRun(this, handler);
   }

   @Override
   public float getLeft() {
      return CoreUtils.scaledHeight(this);
   }

   @Override
   public float getRelativeHeight() {
      // Example: scaled size 100, scaleFactor 0.5, baseHeight 1000 gives 100 * 0.5 / 1000 + 0.03 =
      // 0.08.
      return CoreUtils.scaledPadding(this) * this.scaleFactor / this.game.baseHeight + 0.03F;
   }

   @Override
   public float getAspectRatio() {
      return this.aspect;
   }

   @Override
   public boolean hitTest(VPos position) {
      return CoreUtils.containsPoint(this, position);
   }
}
