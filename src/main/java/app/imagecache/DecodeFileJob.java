/*
 * A coroutine job that reads a file in full and decodes its bytes into a Bitmap. Either the bitmap
 * or a wrapped failure is handed to CloseUtils.checkResult, and the value of that call is
 * returned.
 */
package app.imagecache;

import D1.Unit;

import D1.i_2;

import H1.Continuation;

import J1.SuspendLambda;

import Q1.Function2;

import android.graphics.BitmapFactory;

import app.serial.support.CloseUtils;

import app.coroutine.CoroutineScope;

import java.io.File;

public final class DecodeFileJob extends SuspendLambda implements Function2 {

    public Object scope;
    public final File file;

    public DecodeFileJob(File file, Continuation completion) {
        super(completion);
        this.file = file;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        DecodeFileJob decodeFileJob = new DecodeFileJob(this.file, completion);
        // The scope passed at start is saved on the new instance, which invokeSuspend casts back
        // to CoroutineScope.
        decodeFileJob.scope = obj;
        return decodeFileJob;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((DecodeFileJob) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W2.d_2.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;

        Object result;
        File file = this.file;
        try {
            byte[] readBytesFromFile = O1.d_2.readBytes(file);
            // Reading and decoding share one try, so an I/O error or a decode exception is caught
            // below rather than thrown from here.
            result = BitmapFactory.decodeByteArray(readBytesFromFile, 0, readBytesFromFile.length);
        } catch (Throwable error) {
            result = new i_2(error);
        }

        return CloseUtils.checkResult(result, "thloader");
    }
}
