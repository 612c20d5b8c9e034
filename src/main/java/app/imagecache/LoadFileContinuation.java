/*
 * Saved state for ThumbnailLoader.createThumbnail across suspension, keeping the resume result,
 * state word, bitmap and file between steps.
 */
package app.imagecache;

import H1.Continuation;

import J1.ContinuationImpl;

import android.graphics.Bitmap;

import java.io.File;

public final class LoadFileContinuation extends ContinuationImpl {

    public Object result;
    public int state;

    public Bitmap bitmap;
    public File file;

    public LoadFileContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumed call for the suspend function.
        state |= 0x80000000;
        // Re-enters createThumbnail with this continuation, whose fields carry the saved bitmap
        // and file.
        return ThumbnailLoader.createThumbnail(null, null, false, this);
    }
}
