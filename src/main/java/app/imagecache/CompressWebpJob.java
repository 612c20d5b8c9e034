/*
 * A coroutine job that compresses one Bitmap to WEBP at quality 60 and returns the bytes as a byte
 * array.
 */
package app.imagecache;

import D1.Unit;

import H1.Continuation;

import J1.SuspendLambda;

import Q1.Function2;

import android.graphics.Bitmap;

import app.coroutine.CoroutineScope;

import java.io.ByteArrayOutputStream;

public final class CompressWebpJob extends SuspendLambda implements Function2 {

    public final Bitmap bitmap;

    public CompressWebpJob(Bitmap bitmap, Continuation completion) {
        super(completion);
        this.bitmap = bitmap;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // Each start gets a fresh instance bound to the new completion; the scope argument is not
        // kept.
        return new CompressWebpJob(this.bitmap, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((CompressWebpJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W2.d_2.throwOnFailure(obj);
        Bitmap bitmap = this.bitmap;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Quality 60 is on the 0 to 100 scale of Bitmap.compress; the stream grows as needed, so
        // no size is set up front.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 60, out);
        return out.toByteArray();
    }
}
