package app.game;

public final class ContinuationState extends J1.c_2 {
    public r2.s_2 request;
    public Object result;
    public int label;

    public ContinuationState(H1.e continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resumed call, so executeRequest continues from the saved label
        // instead of restarting.
        this.label |= Integer.MIN_VALUE;
        return HttpFetchKt.executeRequest(null, false, null, this);
    }
}
