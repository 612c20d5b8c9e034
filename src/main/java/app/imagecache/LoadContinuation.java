/*
 * Saved state for ThumbnailLoader.loadThumbnail while it is suspended: the resume result, the
 * state word, and the holders it keeps between steps.
 */
package app.imagecache;

import H1.Continuation;

import J1.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {

    public Object result;
    public int state;

    public Object fileHolder;
    public DiskImageCache diskCache;
    public Object bitmapHolder;
    public Object sourceHolder;

    public LoadContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumed call for the suspend function.
        state |= 0x80000000;
        // Re-enters loadThumbnail with this continuation, whose fields hold the values kept from
        // before suspension.
        return ThumbnailLoader.loadThumbnail(null, null, 0, this);
    }
}
