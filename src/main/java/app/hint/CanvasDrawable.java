/*
 * A single-method callback for anything that paints itself onto an Android Canvas.
 */
package app.hint;

import android.graphics.Canvas;

public interface CanvasDrawable {
   void draw(Canvas canvas);
}
