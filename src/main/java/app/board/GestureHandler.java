/*
 * Gesture listener base that also requires subclasses to handle raw touch events directly.
 */
package app.board;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public abstract void handleTouch(MotionEvent motionEvent);
}
