package app.game;

import java.io.File;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that writes the bytes to the file, sets its modification time, and deletes the
 * matching thumbnail.
 */
public final class SaveBytesTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;

    public final File file;

    public final byte[] bytes;

    public final Long lastModified;

    public final MainGameActivityHelper storage;

    public final String fileName;

    public SaveBytesTask(File file, byte[] bytes, Long lastModified, MainGameActivityHelper storage, String fileName, Continuation continuation) {
        super(2, continuation);
        this.file = file;
        this.bytes = bytes;
        this.lastModified = lastModified;
        this.storage = storage;
        this.fileName = fileName;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        SaveBytesTask task = new SaveBytesTask(this.file, this.bytes, this.lastModified, this.storage, this.fileName, continuation);
        task.scope = value;
        return task;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        SaveBytesTask task = (SaveBytesTask) create(p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        File file = this.file;
        FilesKt.writeBytes(file, this.bytes);
        Long lastModified = this.lastModified;
        // lastModified is unboxed, so it must not be null.
        file.setLastModified(lastModified.longValue());
        // Failures while deleting the thumbnail are ignored, so the task still completes.
        try {
            this.storage.getThumbFile(this.fileName).delete();
        } catch (Throwable ignored) {
        }
        return Unit.INSTANCE;
    }
}
