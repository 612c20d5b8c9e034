package app.game;

import java.time.Instant;
import java.util.Date;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import okhttp3.Response;

/** Reads the body bytes together with the Last-Modified time in epoch milliseconds. */
public final class LastModifiedReader extends SuspendLambda
        implements Function2<Object, Object, Object> {
    public Object response;

    public LastModifiedReader(Continuation completion) {
        super(2, completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        LastModifiedReader cont = new LastModifiedReader(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        LastModifiedReader cont = (LastModifiedReader) create((Response) p1, (Continuation) p2);
        return cont.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Response response = (Response) this.response;
        byte[] bytes = app.game.HttpFetchKt.readBytes(response);
        String header = response.headers().get("Last-Modified");
        Date date = (header != null ? okhttp3.internal.http.DatesKt.toHttpDateOrNull(header) : null);
        Instant instant = (date != null ? date.toInstant() : null);
        // A missing or unparseable header gives a null time alongside the bytes.
        return new Pair(bytes, (instant != null ? Long.valueOf(instant.toEpochMilli()) : null));
    }
}
