package app.game;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import okhttp3.Response;
import okhttp3.internal.Util;

/** Reads the body bytes together with the Last-Modified time in epoch milliseconds. */
public final class LastModifiedReader extends SuspendLambda
        implements Function2 {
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
        Date date = (header != null ? parseHttpDate(header) : null);
        Instant instant = (date != null ? date.toInstant() : null);
        // A missing or unparseable header gives a null time alongside the bytes.
        return new Pair(bytes, (instant != null ? Long.valueOf(instant.toEpochMilli()) : null));
    }

    /** Tries the standard HTTP date format first, then each fallback pattern. */
    private static Date parseHttpDate(String value) {
        if (value.length() == 0) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date date = ((DateFormat) w2.c_2.a.get()).parse(value, position);
        // The primary format must consume the whole value; a partial match moves on to the
        // fallback patterns.
        if (position.getIndex() == value.length()) {
            return date;
        }
        String[] patterns = w2.c_2.b;
        // The lock guards the lazily filled formats array, because SimpleDateFormat is not
        // thread-safe.
        synchronized (patterns) {
            int length = patterns.length;
            for (int i = 0; i < length; i++) {
                DateFormat[] formats = w2.c_2.c;
                DateFormat format = formats[i];
                if (format == null) {
                    // Each format is built on first use and cached, and Locale.US keeps month and
                    // day names in English.
                    format = new SimpleDateFormat(w2.c_2.b[i], Locale.US);
                    format.setTimeZone(Util.UTC);
                    formats[i] = format;
                }
                // The position is reset so each pattern parses from the start of the value.
                position.setIndex(0);
                date = format.parse(value, position);
                // Fallbacks accept a prefix match: any progress counts, unlike the full-length
                // check above.
                if (position.getIndex() != 0) {
                    return date;
                }
            }
        }
        return null;
    }
}
