/*
 * Groups several view animators and starts them together, applying a shared duration and
 * interpolator to each. The running flag makes start do nothing while a run is active and cancel
 * do nothing while idle. When a listener is set, the one shared proxyListener is attached to every
 * animator; it reports to the listener after the last animator ends and clears running.
 */
package animation;

import android.view.View;
import android.view.animation.BaseInterpolator;

import java.util.ArrayList;
import java.util.Iterator;

import y.V_2;

public final class ViewAnimatorSet {
    public final ArrayList animators;
    public z2.l_2 listener;
    // Set on every animator; forwards to listener once all of them have ended.
    public final ViewAnimatorListener proxyListener;
    public BaseInterpolator interpolator;
    /**
     * A value of -1 means no shared duration; start passes only values of 0 or more to the
     * animators.
     */
    public long duration;
    public boolean running;

    public ViewAnimatorSet() {
        duration = -1L;
        proxyListener = new ViewAnimatorListener(this);
        this.animators = new ArrayList<>();
    }

    /**
     * Calls b on every animator, then clears running so start can run the set again.
     */
    public final void cancel() {
        if (!running) return;
        ArrayList arrayList = this.animators;
        Iterator iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            ((V_2) iterator.next()).b();
        }
        this.running = false;
    }

    /**
     * Handles each animator in order: duration, then interpolator, then the proxy listener, then
     * starting the view's animator. The interpolator and start steps are skipped for an animator
     * whose a.get() yields null.
     */
    public final void start() {
        if (running) return;
        Iterator it = this.animators.iterator();
        while (it.hasNext()) {
            V_2 aview = (V_2) it.next();
            long time = this.duration;
            if (time >= 0) aview.c(time);

            BaseInterpolator interpolator = this.interpolator;
            if (interpolator != null) {
                View view = (View) aview.a.get();
                if (view != null) view.animate().setInterpolator(interpolator);
            }

            if (listener != null) aview.d(proxyListener);

            View view2 = (View) aview.a.get();
            if (view2 != null) view2.animate().start();

        }
        this.running = true;
    }
}
