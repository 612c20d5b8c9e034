/*
 * Coroutine step that decodes a response body into a String. It takes the charset from the media
 * type's charset parameter, falls back to UTF-8 when that is absent or unknown, lets a byte-order
 * mark override both, and closes the body source on success or failure. A response without a body
 * gives null.
 */
package app.game;

import java.nio.charset.Charset;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okio.BufferedSource;

/** Reads the response body as text, using the charset named in its media type. */
public final class ResponseCharsetReader extends SuspendLambda
        implements Function2<Object, Object, Object> {
    public Object response;

    public ResponseCharsetReader(Continuation completion) {
        super(2, completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ResponseCharsetReader cont = new ResponseCharsetReader(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ResponseCharsetReader cont = (ResponseCharsetReader) create((Response) p1, (Continuation) p2);
        return cont.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // Rethrows the failure carried by the resume value before any reading starts.
            ResultKt.throwOnFailure(result);
            ResponseBody body = ((Response) this.response).body();
            String charsetName = null;
            if (body != null) {
                BufferedSource source = body.source();
                String text;
                try {
                    MediaType mediaType = body.contentType();
                    Charset charset;
                    if (mediaType != null) {
                        charset = Charsets.UTF_8;
                        // Only the charset parameter is read, as one name/value pair.
                        String[] params = {"charset", mediaType.parameter("charset")};
                        // With a two-element array, last = (2 - 1) / 2 * 2 = 0, so the loop checks
                        // only index 0, which holds "charset" and matches.
                        int last = params.length > 0 ? (params.length - 1) / 2 * 2 : -1;
                        int i = 0;
                        if (last >= 0) {
                            while (true) {
                                if (StringsKt.equals(params[i], "charset", true)) {
                                    // The parameter's value, which is null when the media type
                                    // names no charset.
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
                                // An illegal or unsupported name throws an
                                // IllegalArgumentException, which is swallowed, leaving UTF-8 in
                                // place.
                                charset = Charset.forName(charsetName);
                            } catch (IllegalArgumentException ignored) {}
                        }
                        if (charset == null) {
                            charset = Charsets.UTF_8;
                        }
                    } else {
                        charset = Charsets.UTF_8;
                    }
                    // readBomAsCharset consumes a leading byte-order mark and returns the charset
                    // it names; otherwise it returns the charset chosen above.
                    text = source.readString(Util.readBomAsCharset(source, charset));
                } catch (Throwable err) {
                    try {
                        throw err;
                    } finally {
                        try { source.close(); } catch (Throwable closeErr) { err.addSuppressed(closeErr); }
                    }
                }
                // The source is closed here only on success; the failure path closes it in the
                // finally above, adding any close error to the error as suppressed.
                source.close();
                return text;
            }
            return null;
        } catch (Throwable undeclared) {
            // sneakyThrow rethrows any throwable unchanged, checked ones included, even though
            // invokeSuspend declares none.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * T is erased, so the cast checks nothing and the original throwable propagates; the return
     * type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
