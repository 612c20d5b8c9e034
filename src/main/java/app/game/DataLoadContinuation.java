package app.game;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import okhttp3.Response;

/** Reads the body bytes of the response it is given. */
public final class DataLoadContinuation extends SuspendLambda
        implements Function2<Object, Object, Object> {
    public Object response;

    public DataLoadContinuation(Continuation completion) {
        super(2, completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Every call builds its own instance, so separate invocations never share a response.
        DataLoadContinuation cont = new DataLoadContinuation(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The arguments are copied into a fresh instance, which then runs at once with unit as its
        // result.
        DataLoadContinuation cont = (DataLoadContinuation) create((Response) p1, (Continuation) p2);
        return cont.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Response response = (Response) this.response;
        return app.game.HttpFetchKt.readBytes(response);
    }
}
