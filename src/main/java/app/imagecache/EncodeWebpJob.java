/*
 * A coroutine job that encodes a Bitmap as WEBP at quality 60 and returns the encoded bytes.
 */
package app.imagecache;

import D1.Unit;

import H1.Continuation;

import J1.SuspendLambda;

import Q1.Function2;

import android.graphics.Bitmap;

import app.coroutine.CoroutineScope;

import java.io.ByteArrayOutputStream;

public final class EncodeWebpJob extends SuspendLambda implements Function2 {

    public final Bitmap bitmap;

    public EncodeWebpJob(Bitmap bitmap, Continuation completion) {
        super(completion);
        this.bitmap = bitmap;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new EncodeWebpJob(this.bitmap, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Creates a copy tied to the given completion and runs its body straight away, passing
        // Unit as the result.
        return ((EncodeWebpJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W2.d_2.throwOnFailure(obj);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bitmap.CompressFormat format = Bitmap.CompressFormat.WEBP;
        // Quality 60 sits on the 0 to 100 scale of Bitmap.compress; the output stream grows to
        // fit, so the result size is not fixed.
        this.bitmap.compress(format, 60, out);

        return out.toByteArray();
    }
}
