package app.game;

import java.nio.charset.Charset;

/** Reads the response body as text, using the charset named in its media type. */
public final class ResponseCharsetReader extends J1.g_2
        implements Q1.p_2 {
    public Object response;

    public ResponseCharsetReader(H1.e completion) {
        super(completion);
    }

    @Override
    public final H1.e create(Object value, H1.e completion) {
        ResponseCharsetReader cont = new ResponseCharsetReader(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ResponseCharsetReader cont = (ResponseCharsetReader) create((r2.s_2) p1, (H1.e) p2);
        return cont.invokeSuspend(D1.x_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            W2.d_2.s0(result);
            r2.u_2 body = ((r2.s_2) this.response).g;
            String charsetName = null;
            // A response without a body yields null instead of text.
            if (body != null) {
                E2.h_2 source = body.c();
                String text;
                try {
                    r2.o_2 mediaType = body.b();
                    Charset charset;
                    if (mediaType != null) {
                        charset = b2.a_2.a;
                        // Parameters are stored as name/value pairs.
                        String[] params = mediaType.b;
                        // Names sit at even indices and values at odd ones, so the scan steps by
                        // 2; with an empty array the loop is skipped.
                        int last = p0.b_2.F(0, params.length - 1, 2);
                        int i = 0;
                        if (last >= 0) {
                            while (true) {
                                // The first "charset" parameter wins, and later ones are ignored.
                                if (b2.n_2.d0(params[i], "charset")) {
                                    charsetName = params[i + 1];
                                    break;
                                }
                                if (i == last) {
                                    break;
                                }
                                i += 2;
                            }
                        }
                        if (charsetName != null) {
                            try {
                                // Unknown or malformed names throw IllegalArgumentException
                                // subclasses, and the default charset is kept.
                                charset = Charset.forName(charsetName);
                            } catch (IllegalArgumentException ignored) {}
                        }
                        if (charset == null) {
                            charset = b2.a_2.a;
                        }
                    } else {
                        charset = b2.a_2.a;
                    }
                    text = source.K(s2.b_2.p(source, charset));
                } catch (Throwable err) {
                    try {
                        throw err;
                    } finally {
                        z2.d_2.k(source, err);
                    }
                }
                // The source is closed here only on success; the failure path passes it to
                // z2.d_2.k along with the error.
                source.close();
                return text;
            }
            return null;
        } catch (Throwable undeclared) {
            // Checked exceptions escape unwrapped even though invokeSuspend declares none.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * T is erased, so any Throwable is thrown as is; the return type only lets callers write
     * "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
