/*
 * A content frame that offers key events to its owner first and closes the owner's first panel
 * when a touch starts outside its bounds.
 */
package app.window;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import app.util3.Helpers;
import theme.ThemedContext;

public final class DecorFrame extends ContentFrameLayout {
    public final WindowOwner owner;

    public DecorFrame(WindowOwner windowOwner, ThemedContext themedContext) {
        super(themedContext, null);
        this.owner = windowOwner;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // When the owner handles the key, the frame's own dispatch is skipped.
        if (this.owner.handleKeyEvent(keyEvent) || super.dispatchKeyEvent(keyEvent)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN; moves and ups go to the default handling.
        if (motionEvent.getAction() != 0) {
            return super.onInterceptTouchEvent(motionEvent);
        }
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // A touch more than 5 px outside the frame closes the panel.
        if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
            // With a width of 100, a down at x = 106 closes the panel, while x = 105 does not.
            WindowOwner windowOwner = this.owner;
            windowOwner.closePanel(windowOwner.getPanel(0), true);
            // Returning true intercepts the down, so child views do not receive it.
            return true;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final void setBackgroundResource(int i) {
        setBackgroundDrawable(Helpers.loadDrawable(getContext(), i));
    }
}
