/*
 * Coroutine step that receives a response and hands back its body bytes read by
 * HttpFetchKt.readBytes.
 */
package app.game;

/** Reads the body bytes of the response it is given. */
public final class ResourceLoadContinuation extends J1.g_2
        implements Q1.p_2 {
    /**
     * Stays null after the constructor; create fills it with the response that invokeSuspend then
     * reads.
     */
    public Object response;

    public ResourceLoadContinuation(H1.e completion) {
        super(completion);
    }

    @Override
    public final H1.e create(Object value, H1.e completion) {
        ResourceLoadContinuation cont = new ResourceLoadContinuation(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // invoke makes a new instance for each call, so every run reads only its own response.
        ResourceLoadContinuation cont = (ResourceLoadContinuation) create((r2.s_2) p1, (H1.e) p2);
        return cont.invokeSuspend(D1.x_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W2.d_2.s0(result);
        r2.s_2 response = (r2.s_2) this.response;
        return app.game.HttpFetchKt.readBytes(response);
    }
}
