/*
 * Shared building blocks for menu UI. The theme colors are chosen once at class load, and
 * factories turn plain numbers into AnimSpec and SizeHolder specs and those into OvalButtons. Path
 * builders draw plain and jittering rectangles. The theme depends on a lazily computed flag that
 * the static block itself reads, so the Lazy must be assigned before the colors. wavyRectPath
 * feeds a seeded Random and the current time into addWaveSegment for each edge, so amplitudes
 * repeat for a seed while the shape still moves with time.
 */
package app.hint;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import app.util2.CoreUtils;
import app.render.JointRenderer;
import app.game.DebugActionTask;
import app.game.DispatchAction;
import geom.CartesianVector;
import geom.Point2;
import geom.PolarVector;
import app.serial.support.CloseUtils;
import app.serial.support.JsonDecoderBase;

import java.util.Collection;
import java.util.List;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import kotlin.random.RandomKt;
import kotlin.ranges.IntRange;

public abstract class MenuUtils {
   public static final int fillColor;
   public static final int dimColor;
   public static final int glowColor;
   public static final Object lazyFlag;

   static {
      // Assigned first because isFlagSet, called a few lines down, reads this field; placed later,
      // it would still be null there.
      lazyFlag = LazyKt.lazy(new DebugActionTask(11));
      Paint paint = GraphicsUtils.sharedPaint;
      int brown = Color.rgb(88, 56, 18);
      float full = 255;
      int zero = (int) (0.0F * full);
      int half = (int) (0.5F * full);
      // navy is rgb(0, 0, 127): 0.5 of 255 is 127.5, which the int cast truncates.
      int navy = Color.rgb(zero, zero, half);
      // When the flag is set, brown fill and cyan glow are used; otherwise navy fill and the
      // accent glow.
      fillColor = !isFlagSet() ? navy : brown;
      dimColor = GraphicsUtils.withAlpha(fillColor, 100);
      int cyan = Color.rgb(0, 255, 255);
      // 0.7 of 255 truncates to alpha 178, used for both glow candidates.
      int alpha = (int) (full * 0.7F);
      int cyanGlow = GraphicsUtils.withAlpha(cyan, alpha);
      int accentGlow = GraphicsUtils.withAlpha(GraphicsUtils.accentColor, alpha);
      glowColor = !isFlagSet() ? accentGlow : cyanGlow;
      Color.rgb(half, half, half);
   }

   // Appends the edge from one corner to the next as a jittering line.
   public static final void addWaveSegment(Path path, VPos from, VPos to, Random random, long seed) {
      // Points are spaced about 0.04 of the current zoom apart along the edge.
      double step = LevelProgress.currentLevelState().zoom * 0.04;
      Point2 start = GameUtils.toPoint(from);
      CartesianVector edge = start.vectorTo(GameUtils.toPoint(to));
      // Example: edge 10 with step 1 gives count 10 and segment 1.0. With edge 0.4 and step 1,
      // count rounds to 0, the range 1..0 is empty and that edge adds no points.
      int count = MathKt.roundToInt(edge.getValue() / step);
      double segment = edge.getValue() / count;
      IntIterator iterator = (IntIterator) new IntRange(1, count).iterator();
      while (iterator.hasNext()) {
         int index = iterator.nextInt();
         Point2 base = start.plus(CloseUtils.withLength(edge, index * segment));
         // The offset direction is the edge turned by -pi/2, the same for every point on the edge.
         PolarVector normal = CloseUtils.rotateVector(edge, -1.5707963267948966);
         // Each amplitude comes from the seeded Random in [0, half a segment), so the same seed
         // reproduces the same amplitudes in the same order.
         double amplitude = random.nextDouble(0.0, 0.5 * segment);
         Paint paint = GraphicsUtils.sharedPaint;
         // The amplitude is scaled by triangleWave(3000, time), where time is shifted by the seed
         // and by 200 ms per index, so neighbouring points get different phases.
         Point2 point = base.plus(normal.withLength(amplitude * GraphicsUtils.triangleWave(3000, System.currentTimeMillis() - (seed - index * 200))));
         path.lineTo((float) point.x, (float) point.y);
      }
   }

   public static final float computeScale(LevelSession game) {
      // Example: zoom 410 and baseHeight 100 give 2.0, which is clamped to 1.5. Any
      // zoom/baseHeight ratio below 2.05 yields 1.0.
      float scale = game.zoom / game.baseHeight / 2.05F;
      float minimum = 1.0F;
      if (scale < 1.0F) {
         scale = minimum;
      }

      if (scale > 1.5F) {
         scale = 1.5F;
      }

      return scale;
   }

   public static BlurMaskFilter createBlurFilter() {
      return new BlurMaskFilter(3.0F, BlurMaskFilter.Blur.NORMAL);
   }

   /**
    * OvalButton takes height before width, so the two specs are passed in the opposite order to this
    * method's parameters.
    */
   public static final OvalButton createLabel(LevelSession game, int id, AnimSpec width, AnimSpec height, SizeHolder size, boolean top, boolean dismissOnClick, Function1 onClick) {
      String text = GameUtils.getString(id);
      return new OvalButton(text, game, height.size, width.size, size.value, top, width.interpolator, height.interpolator, null, dismissOnClick, onClick);
   }

   public static final OvalButton createNamedLabel(LevelSession game, String text, AnimSpec width, AnimSpec height, SizeHolder size, boolean top, boolean dismissOnClick, Function1 onClick) {
      return new OvalButton(text, game, height.size, width.size, size.value, top, width.interpolator, height.interpolator, null, dismissOnClick, onClick);
   }

   /**
    * Fixed layout: width 0.5 and size 0.0416, with top and dismiss-on-click on and
    * DefaultLayoutParams for both anchors.
    */
   public static OvalButton createPlainLabel(float height, int id, Function1 onClick, LevelSession game) {
      DefaultLayoutParams layout = DefaultLayoutParams.INSTANCE;
      String text = GameUtils.getString(id);
      return new OvalButton(text, game, height, 0.5F, 0.0416F, true, layout, layout, null, true, onClick);
   }

   // Bit 8 of defaults selects the default height; bits 16 and 32 switch on the two flags.
   public static OvalButton createIconLabel(LevelSession game, int id, AnimSpec width, SizeHolder size, AnimSpec height, Function1 onClick, int defaults) {
      AnimSpec iconSize;
      if ((defaults & 8) != 0) {
         iconSize = createSize(0.5);
      } else {
         iconSize = height;
      }

      boolean top = (defaults & 16) != 0;
      boolean dismissOnClick = (defaults & 32) != 0;
      String text = GameUtils.getString(id);
      // The width parameter fills the slot that createLabel fills from height, and the chosen
      // height fills the other, with the interpolators swapped to match.
      return new OvalButton(text, game, width.size, iconSize.size, size.value, top, iconSize.interpolator, width.interpolator, null, dismissOnClick, onClick);
   }

   public static final SizeHolder createSpacing(double value) {
      return new SizeHolder((float) value);
   }

   public static final AnimSpec createSize(double value) {
      return new AnimSpec((float) value);
   }

   public static final boolean hasVisibleItem(List items) {
      // An empty list gives false; otherwise the result is true as soon as one item reports
      // visible.
      if (!(items instanceof Collection) || !((Collection) items).isEmpty()) {
         for (AnimatedItem item : (Iterable<AnimatedItem>) items) {
            if (item.isVisible()) {
               return true;
            }
         }
      }

      return false;
   }

   public static final boolean isFlagSet() {
      // Lazy computes the value from DebugActionTask(11) on the first call and returns the cached
      // Boolean after that.
      return (Boolean) ((Lazy) lazyFlag).getValue();
   }

   public static LinearGradient createGradient(LevelSession game, int edgeColor, int centerColor, long offset, int defaults) {
      float widthFactor;
      // Bit 16 of defaults narrows the gradient band from 6 to 1 times the base width.
      if ((defaults & 16) != 0) {
         widthFactor = 1.0F;
      } else {
         widthFactor = 6.0F;
      }

      float zoom = game.zoom;
      // zoom * 17000 / 17000 * 4 reduces to 4 * zoom, so start is (wave - 0.84) times 4 * zoom and
      // drifts with the current time plus offset.
      float start = (GraphicsUtils.triangleWave(17000, System.currentTimeMillis() + offset) - 0.84F) * (zoom * 17000 / 17000.0F * 4);
      int[] colors = new int[]{edgeColor, centerColor, edgeColor};
      // Example: zoom 1000 gives a band of 600 by default (int of 0.1*1000*6), or 100 with bit 16.
      // The gradient runs diagonally from (start, start), and CLAMP extends the edge color beyond
      // it.
      float end = (int) (0.1F * zoom * widthFactor) + start;
      return new LinearGradient(start, start, end, end, colors, null, Shader.TileMode.CLAMP);
   }

   public static final Path rectPath(RectF rect) {
      Path path = new Path();
      path.moveTo(rect.left, rect.top);
      path.lineTo(rect.right, rect.top);
      path.lineTo(rect.right, rect.bottom);
      path.lineTo(rect.left, rect.bottom);
      path.close();
      return path;
   }

   public static final Path wavyRectPath(RectF rect, long seed) {
      // Legacy devices get the straight rectangle instead of the wavy one.
      if (JointRenderer.isLegacyDevice()) {
         return rectPath(rect);
      } else {
         Path path = new Path();
         float left = rect.left;
         float top = rect.top;
         VPos topLeft = new VPos(left, top);
         float right = rect.right;
         VPos topRight = new VPos(right, top);
         float bottom = rect.bottom;
         VPos bottomRight = new VPos(right, bottom);
         VPos bottomLeft = new VPos(left, bottom);
         // A fresh Random is seeded on every call, so amplitudes repeat from call to call and only
         // the time term moves the edges.
         Random random = RandomKt.Random(seed);
         Paint paint = GraphicsUtils.sharedPaint;
         path.moveTo(left, top);
         // Edges are traced top, right, bottom, left, each starting where the previous one ended.
         addWaveSegment(path, topLeft, topRight, random, seed);
         addWaveSegment(path, topRight, bottomRight, random, seed);
         addWaveSegment(path, bottomRight, bottomLeft, random, seed);
         addWaveSegment(path, bottomLeft, topLeft, random, seed);
         path.close();
         return path;
      }
   }

   public static final void updateLabel(LevelSession game, OvalButton label) {
      // Does nothing once the label is no longer in the HUD list.
      if (game.hudItems.contains(label)) {
         game.hudItems = CollectionsKt.minus((Iterable) game.hudItems, label);
         float shrunkHeight = label.heightF * 0.8F;
         // Copies the label with its size argument at 0.8 of heightF; the tenth argument, which
         // the other factories use for dismissOnClick, is forced false.
         OvalButton shrunk = new OvalButton(label.text, label.scene, label.yf, label.xf, shrunkHeight, label.clearLayoutOnAction, label.xAlign, label.yAlign, label.bgAlfa, false, label.clickAction);
         // A copy at or below 0.006 is not re-added, so the label disappears. Repeated on each
         // copy from 0.0416, the eighth shrink (about 0.00698) is kept and the ninth (about
         // 0.00558) is dropped.
         if (shrunk.heightF > 0.006F) {
            game.hudItems = CollectionsKt.plus((Collection) game.hudItems, shrunk);
            // The new copy goes to a DispatchAction scheduled 30 ms later.
            game.postDelayed(30L, new DispatchAction(12, game, shrunk));
         }
      }
   }

   /**
    * This and createSizeWithMode build the same AnimSpec from value and anchor.
    */
   public static final AnimSpec createSizeWithUnit(double value, JsonDecoderBase anchor) {
      return new AnimSpec((float) value, anchor);
   }

   public static final AnimSpec createSizeWithMode(double value, JsonDecoderBase anchor) {
      return new AnimSpec((float) value, anchor);
   }

   public static final AnimSpec createSizeWithDefault(double value) {
      return new AnimSpec((float) value, DefaultLayoutParams.INSTANCE);
   }
}
