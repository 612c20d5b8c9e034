/*
 * Holds the suspended state of HttpFetchKt.executeRequest: on resumption it stores the result,
 * sets the sign bit of label and calls executeRequest again with this object as its continuation.
 */
package app.game;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import okhttp3.Response;

public final class ContinuationState extends ContinuationImpl {
    public Response request;
    public Object result;
    public int label;

    public ContinuationState(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return HttpFetchKt.executeRequest(null, false, null, this);
    }
}
