package app.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.serial.support.JsonDecoderBase;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Text button: the text on an oval backdrop, placed at xf × zoom and yf × baseHeight. xAlign and
 * yAlign say which side of the oval sits at that point: NullSerializer the start (left or top),
 * EmptySerializer the end (right or bottom), DefaultLayoutParams or null the centre. The text is
 * heightF × zoom tall (over the session's scale); bgAlfa is the backdrop's alpha (null is
 * opaque). A tap runs clickAction with the button; clearLayoutOnAction clears the HUD first, and
 * dismissOnClick takes the button itself off the HUD.
 */
public class OvalButton extends ColoredItem {
   public final String text;
   public final LevelSession scene;
   public final float yf;
   public final float xf;
   public final float heightF;
   public final boolean clearLayoutOnAction;
   public final JsonDecoderBase xAlign;
   public final JsonDecoderBase yAlign;
   public final Integer bgAlfa;
   public final boolean dismissOnClick;
   public final Function1 clickAction;

   public OvalButton(String text, LevelSession scene, float yf, float xf, float heightF, boolean clearLayoutOnAction, JsonDecoderBase xAlign, JsonDecoderBase yAlign, Integer bgAlfa, boolean dismissOnClick, Function1 clickAction) {
      this.text = text;
      this.scene = scene;
      this.yf = yf;
      this.xf = xf;
      this.heightF = heightF;
      this.clearLayoutOnAction = clearLayoutOnAction;
      this.xAlign = xAlign;
      this.yAlign = yAlign;
      this.bgAlfa = bgAlfa;
      this.dismissOnClick = dismissOnClick;
      this.clickAction = clickAction;
   }

   @Override
   public LevelSession getGame() {
      return this.scene;
   }

   @Override
   public boolean isInteractive() {
      return this.clearLayoutOnAction;
   }

   public float getTextSize() {
      return this.heightF * this.scene.zoom / MenuUtils.computeScale(this.scene);
   }

   /** The shared paint, set up for the text. */
   public Paint getTextPaint() {
      Paint paint = GraphicsUtils.sharedPaint;
      paint.reset();
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setAntiAlias(true);
      paint.setTextSize(this.getTextSize() * this.getProgressScale());
      paint.setTypeface(this.scene.host.typeface);
      return paint;
   }

   /** Start of a span of the given length placed at position by the alignment. */
   public static float alignedStart(float position, float length, JsonDecoderBase alignment) {
      if (alignment == NullSerializer.INSTANCE) {
         return position;
      } else if (alignment == EmptySerializer.INSTANCE) {
         return position - length;
      }
      return position - length / 2;
   }

   /** The oval's bounds: the text padded by 0.6 of its height across and 0.4 up and down. */
   public RectF getBounds() {
      float textSize = this.getTextSize();
      float width = this.getTextPaint().measureText(this.text) + textSize * 1.2F;
      float height = textSize * 1.8F;
      float left = alignedStart(this.xf * this.scene.zoom, width, this.xAlign);
      float top = alignedStart(this.yf * this.scene.baseHeight, height, this.yAlign);
      return new RectF(left, top, left + width, top + height);
   }

   @Override
   public void draw(Canvas canvas) {
      RectF bounds = this.getBounds();
      float radius = bounds.height() / 2;
      Paint paint = GraphicsUtils.sharedPaint;
      paint.reset();
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.FILL);
      int color = this.getColor();
      int alpha = Math.min(color >>> 24, this.bgAlfa != null ? this.bgAlfa.intValue() : 255);
      paint.setColor(GraphicsUtils.withAlpha(color, alpha));
      canvas.drawRoundRect(bounds, radius, radius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(bounds.height() * 0.06F);
      paint.setColor(MenuUtils.glowColor);
      canvas.drawRoundRect(bounds, radius, radius, paint);
      Paint textPaint = this.getTextPaint();
      textPaint.setColor(GraphicsUtils.withAlpha(GraphicsUtils.WHITE, this.getAlphaValue()));
      // The baseline sits so that the text's ascent and descent are centred in the oval.
      float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
      canvas.drawText(this.text, bounds.centerX(), baseline, textPaint);
   }

   @Override
   public boolean hitTest(VPos position) {
      return this.getBounds().contains(position.x, position.y);
   }

   @Override
   public void update() {
      if (this.dismissOnClick) {
         this.scene.hudItems = CollectionsKt.minus((Iterable) this.scene.hudItems, this);
      }
      if (this.clickAction != null) {
         this.clickAction.invoke(this);
      }
   }
}
