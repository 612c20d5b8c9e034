/*
 * Coroutine step that copies a value read from the given response into the static
 * LevelHelper.initialized and returns D1.x_2.a.
 */
package app.game;

public final class SessionInitContinuation extends J1.g_2
        implements Q1.p_2 {
    /**
     * Filled by create, which invoke calls first, so each run holds its own response; the
     * constructor alone leaves it null.
     */
    public Object response;

    public SessionInitContinuation(H1.e completion) {
        super(completion);
    }

    @Override
    public final H1.e create(Object value, H1.e completion) {
        SessionInitContinuation cont = new SessionInitContinuation(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        SessionInitContinuation cont = (SessionInitContinuation) create((r2.s_2) p1, (H1.e) p2);
        return cont.invokeSuspend(D1.x_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W2.d_2.s0(result);
        r2.s_2 response = (r2.s_2) this.response;
        LevelHelper.initialized = response.a();
        return D1.x_2.a;
    }
}
