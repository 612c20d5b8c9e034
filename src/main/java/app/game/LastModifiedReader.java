/*
 * Coroutine step that reads a response body and pairs the bytes with the Last-Modified header as
 * epoch milliseconds, or null when the header is missing or does not parse. Parsing tries one
 * shared format first, then fallback formats that are built lazily and used under a lock.
 */
package app.game;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

/** Reads the body bytes together with the Last-Modified time in epoch milliseconds. */
public final class LastModifiedReader extends J1.g_2
        implements Q1.p_2 {
    public Object response;

    public LastModifiedReader(H1.e completion) {
        super(completion);
    }

    @Override
    public final H1.e create(Object value, H1.e completion) {
        LastModifiedReader cont = new LastModifiedReader(completion);
        cont.response = value;
        return cont;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        LastModifiedReader cont = (LastModifiedReader) create((r2.s_2) p1, (H1.e) p2);
        return cont.invokeSuspend(D1.x_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W2.d_2.s0(result);
        r2.s_2 response = (r2.s_2) this.response;
        byte[] bytes = app.game.HttpFetchKt.readBytes(response);
        String header = response.f.e("Last-Modified");
        Date date = (header != null ? parseHttpDate(header) : null);
        Instant instant = (date != null ? date.toInstant() : null);
        return new D1.h_2(bytes, (instant != null ? Long.valueOf(instant.toEpochMilli()) : null));
    }

    /** Tries the standard HTTP date format first, then each fallback pattern. */
    private static Date parseHttpDate(String value) {
        if (value.length() == 0) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date date = ((DateFormat) w2.c_2.a.get()).parse(value, position);
        // The first format must consume the whole header; a partial match, such as one followed by
        // extra text, falls through to the fallback patterns.
        if (position.getIndex() == value.length()) {
            return date;
        }
        String[] patterns = w2.c_2.b;
        // The lock guards the lazily filled format cache, because SimpleDateFormat instances are
        // not safe to share across threads without synchronization.
        synchronized (patterns) {
            int length = patterns.length;
            for (int i = 0; i < length; i++) {
                DateFormat[] formats = w2.c_2.c;
                DateFormat format = formats[i];
                // Each fallback format is built once, when first needed, and cached in the slot
                // matching its pattern index.
                if (format == null) {
                    format = new SimpleDateFormat(w2.c_2.b[i], Locale.US);
                    format.setTimeZone(s2.b_2.e);
                    formats[i] = format;
                }
                position.setIndex(0);
                date = format.parse(value, position);
                // Unlike the first check, any nonzero parse position is accepted, so a pattern
                // that matches only a prefix of the header wins.
                if (position.getIndex() != 0) {
                    return date;
                }
            }
        }
        return null;
    }
}
