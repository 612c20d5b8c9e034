// Decompiled androidx.appcompat code (AppCompatTextHelper's font callback, named world.TypefaceUpdater by the renaming); not compiled: appcompat's internals (h.X, h.Y_2) are not part of the build and nothing in the app uses this class.
package world;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import app.game.DeferredAction2;
import app.runtime.DispatchRunnable;
import h.X;
import h.Y_2;
import java.lang.ref.WeakReference;

public final class TypefaceUpdater {
    public int fontWeight;
    public int flags;
    public Object viewRef;
    public Object styleHolder;

    public void applyTypeface(Typeface typeface) {
        int weight = this.fontWeight;
        // A fontWeight of -1 keeps the typeface as given. Bit 2 of flags is passed to X.a as a
        // boolean.
        if (weight != -1) {
            typeface = X.a(typeface, weight, (this.flags & 2) != 0);
        }
        Y_2 helper = (Y_2) this.styleHolder;
        if (helper.m) {
            helper.l = typeface;
            TextView textView = (TextView) ((WeakReference) this.viewRef).get();
            if (textView != null) {
                // An attached view gets the typeface through a posted action. A cleared weak
                // reference skips the update.
                if (textView.isAttachedToWindow()) {
                    textView.post(new DeferredAction2(textView, typeface, helper.j));
                } else {
                    textView.setTypeface(typeface, helper.j);
                }
            }
        }
    }

    /**
     * Posting to the main looper lets callers use this from any thread.
     */
    public void refresh() {
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 8));
    }
}
