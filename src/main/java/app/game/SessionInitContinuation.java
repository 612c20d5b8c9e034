package app.game;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import okhttp3.Response;

/**
 * Same body as SettingsInitContinuation; both write LevelHelper.initialized, so whichever finishes
 * last wins.
 */
public final class SessionInitContinuation extends SuspendLambda
        implements Function2<Object, Object, Object> {
    public Object response;

    public SessionInitContinuation(Continuation completion) {
        super(2, completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        SessionInitContinuation cont = new SessionInitContinuation(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        SessionInitContinuation cont = (SessionInitContinuation) create((Response) p1, (Continuation) p2);
        return cont.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Response response = (Response) this.response;
        LevelHelper.initialized = response.isSuccessful();
        return Unit.INSTANCE;
    }
}
