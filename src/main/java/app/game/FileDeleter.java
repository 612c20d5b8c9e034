package app.game;

import java.io.File;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class FileDeleter extends SuspendLambda
        implements Function2<Object, Object, Object> {
    public final File file;

    public FileDeleter(File file, Continuation continuation) {
        super(2, continuation);
        this.file = file;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Only the file carries over to the new instance; the scope is not kept.
        return new FileDeleter(file, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FileDeleter) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The boolean result is ignored, so a missing or undeletable file is not reported.
        file.delete();
        return Unit.INSTANCE;
    }
}
