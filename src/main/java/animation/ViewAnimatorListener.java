/*
 * Adapts animation callbacks in one of two modes, chosen by the constructor. Kind 0 belongs to a
 * ViewAnimatorSet: it turns the callbacks of all the set's animators into a single G and a single
 * e on the set's listener, then resets so the set can run again. Kind 1 drives one view's
 * visibility, and f suppresses the value that e would apply.
 */
package animation;

import h.b1_2;

import y.W_2;

// kind 0 forwards the events of a ViewAnimatorSet to its listener;
// kind 1 shows the owner's view on start and applies the stored visibility on end.
public final class ViewAnimatorListener extends z2.l_2 {
    public final int kind;
    public final Object owner;
    // kind 0: start was already forwarded; kind 1: the animation was canceled
    public boolean latched;
    /**
     * Kind 0 counts the e calls received in the current run. Kind 1 holds the visibility value
     * that e applies.
     */
    public int child;

    public ViewAnimatorListener(ViewAnimatorSet reader) {
        super();
        this.kind = 0;
        this.owner = reader;
        latched = false;
        child = 0;
    }

    public ViewAnimatorListener(b1_2 adapterposition, int end) {
        super();
        this.kind = 1;
        this.owner = adapterposition;
        this.child = end;
        latched = false;
    }

    /**
     * For kind 0, only the first G of a run is forwarded; latched is cleared by the e that
     * completes the run. For example, three animators each calling G give the listener one G. Kind
     * 1 sets the view to View.VISIBLE (0).
     */
    @Override
    public final void G() {
        switch (kind) {
            case 0:
                if (!latched) {
                    latched = true;
                    final W_2 viewpropertyanimatorlistener =
                            ((ViewAnimatorSet) owner).listener;
                    if (viewpropertyanimatorlistener != null) {
                        viewpropertyanimatorlistener.G();
                    }
                }
                return;
            default:
                ((b1_2) this.owner).a.setVisibility(0);
        }
    }

    /**
     * For kind 0, each call increments child and compares it with the set's current animator
     * count. For example, with 3 animators the third e makes child 3, which forwards e once,
     * resets child and latched, and clears the set's running flag. Kind 1 applies the stored
     * visibility only if f has not latched.
     */
    @Override
    public final void e() {
        switch (kind) {
            case 0:
                final int count = child + 1;
                child = count;
                final ViewAnimatorSet viewAnimatorSet = (ViewAnimatorSet) this.owner;
                if (count == viewAnimatorSet.animators.size()) {
                    final W_2 listener = viewAnimatorSet.listener;
                    if (listener != null) {
                        listener.e();
                    }
                    child = 0;
                    latched = false;
                    viewAnimatorSet.running = false;
                }
                return;
            default:
                if (!latched) {
                    ((b1_2) this.owner).a.setVisibility(child);
                }
        }
    }

    /**
     * Only kind 1 reacts. Kind 0 ignores f, so its counter and latch move only through G and e.
     */
    @Override
    public void f() {
        switch (kind) {
            case 1:
                latched = true;
        }
    }
}
