/*
 * Holds a file, its bytes, a timestamp, a MainGameActivityHelper and a file name. On invokeSuspend
 * it passes the file and bytes to O1.d_2.C0, stamps the file with lastModified, then deletes the
 * file getThumbFile returns for fileName. create copies every field into a new task with the given
 * continuation and value, and invoke runs that copy's invokeSuspend at once.
 */
package app.game;

import java.io.File;

public final class SaveBytesTask extends J1.g_2 implements Q1.p_2 {
    public Object scope;

    public final File file;

    public final byte[] bytes;

    public final Long lastModified;

    public final MainGameActivityHelper storage;

    public final String fileName;

    public SaveBytesTask(File file, byte[] bytes, Long lastModified, MainGameActivityHelper storage, String fileName, H1.e continuation) {
        super(continuation);
        this.file = file;
        this.bytes = bytes;
        this.lastModified = lastModified;
        this.storage = storage;
        this.fileName = fileName;
    }

    @Override
    public final H1.e create(Object value, H1.e continuation) {
        SaveBytesTask task = new SaveBytesTask(this.file, this.bytes, this.lastModified, this.storage, this.fileName, continuation);
        task.scope = value;
        return task;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        SaveBytesTask task = (SaveBytesTask) create(p1, (H1.e) p2);
        D1.x_2 unit = D1.x_2.a;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W2.d_2.s0(result);
        File file = this.file;
        O1.d_2.C0(file, this.bytes);
        Long lastModified = this.lastModified;
        // lastModified must be non-null or unboxing throws; the boolean result of setLastModified
        // is not checked.
        file.setLastModified(lastModified.longValue());
        try {
            this.storage.getThumbFile(this.fileName).delete();
        } catch (Throwable ignored) {
        }
        return D1.x_2.a;
    }
}
