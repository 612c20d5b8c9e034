/*
 * Coroutine step that deletes one captured file when it runs and returns D1.x_2.a.
 */
package app.game;

import java.io.File;

public final class FileDeleter extends J1.g_2
        implements Q1.p_2 {
    public final File file;

    public FileDeleter(File file, H1.e continuation) {
        super(continuation);
        this.file = file;
    }

    @Override
    public final H1.e create(Object scope, H1.e continuation) {
        // The scope argument is ignored; each new instance keeps the same file.
        return new FileDeleter(file, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FileDeleter) create((d2.r_2) scope, (H1.e) continuation)).invokeSuspend(D1.x_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W2.d_2.s0(result);
        // The boolean that delete returns is not checked, so the step returns the same value
        // whether or not the file was removed.
        file.delete();
        return D1.x_2.a;
    }
}
