package app.imagecache;

import kotlin.Unit;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function2;

import android.graphics.BitmapFactory;

import app.serial.support.CloseUtils;

import app.coroutine.CoroutineScope;

import java.io.File;

public final class DecodeFileJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public Object scope;
    public final File file;

    public DecodeFileJob(File file, Continuation completion) {
        super(2, completion);
        this.file = file;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        DecodeFileJob decodeFileJob = new DecodeFileJob(this.file, completion);
        // Keeps the scope passed to create, which invokeSuspend reads back.
        decodeFileJob.scope = obj;
        return decodeFileJob;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((DecodeFileJob) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume rethrows here, before the file is read.
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;

        Object result;
        File file = this.file;
        // Any Throwable from reading or decoding becomes a failure value instead of escaping.
        try {
            byte[] readBytesFromFile = FilesKt.readBytes(file);
            // Undecodable data gives null rather than an exception, so it is not caught as a
            // failure.
            result = BitmapFactory.decodeByteArray(readBytesFromFile, 0, readBytesFromFile.length);
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }

        // Both a bitmap and a failure go through checkResult with the tag "thloader".
        return CloseUtils.checkResult(result, "thloader");
    }
}
