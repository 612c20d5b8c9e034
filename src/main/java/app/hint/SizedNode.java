/*
 * Contract for touchable nodes tied to a session that expose position, bounds and size measures;
 * BitmapNode implements it through CoreUtils.
 */
package app.hint;

import android.graphics.RectF;

import com.solderio.global.VPos;

public interface SizedNode extends Touchable, GameHolder {
   VPos getPosition();

   RectF getBounds();

   float getSize();

   float getHeight();

   float getScale();

   float getLeft();

   float getRelativeHeight();

   float getAspectRatio();
}
