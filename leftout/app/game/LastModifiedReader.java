// Not compiled: the okhttp internals R8 had inlined into LastModifiedReader: okhttp's
// DatesKt.toHttpDateOrNull (w2.c_2 is okhttp3.internal.http.DatesKt, its private STANDARD_DATE_FORMAT,
// BROWSER_COMPATIBLE_DATE_FORMAT_STRINGS and BROWSER_COMPATIBLE_DATE_FORMATS). LastModifiedReader calls
// the library's public toHttpDateOrNull instead. Moved here verbatim, with the imports it used.
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import okhttp3.internal.Util;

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
