/*
 * A coroutine job that decodes a held byte array into a Bitmap with BitmapFactory and returns it.
 */
package app.imagecache;

import D1.Unit;

import H1.Continuation;

import J1.SuspendLambda;

import Q1.Function2;

import android.graphics.BitmapFactory;

import app.coroutine.CoroutineScope;

public final class DecodeBytesJob extends SuspendLambda implements Function2 {

    public final byte[] bytes;

    public DecodeBytesJob(byte[] bytes, Continuation completion) {
        super(completion);
        this.bytes = bytes;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new DecodeBytesJob(this.bytes, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh job for the given completion, then runs its body at once with Unit as the
        // resume value.
        return ((DecodeBytesJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W2.d_2.throwOnFailure(obj);
        byte[] bArr = this.bytes;
        // Decodes the whole array from offset 0; BitmapFactory returns null when the bytes are not
        // a decodable image.
        return BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
    }
}
