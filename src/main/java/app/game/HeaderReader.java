/*
 * Reads header lines from a buffered source until the first empty line and returns them as okhttp
 * Headers. Each line is split at its first colon after the first character into a name kept as is
 * and a trimmed value. limit is the length budget left across all lines and shrinks as each line
 * is read.
 */
package app.game;

import java.io.IOException;
import java.util.ArrayList;
import kotlin.text.StringsKt;
import okhttp3.Headers;
import okio.BufferedSource;

public final class HeaderReader {
    public long limit;
    public Object source;

    public Headers readHeaders() throws IOException {
        ArrayList list = new ArrayList<>(20);
        while (true) {
            // readUtf8LineStrict throws EOFException if no line end comes within limit bytes or
            // the source ends first.
            String line = ((BufferedSource) this.source).readUtf8LineStrict(this.limit);
            this.limit -= (long) line.length();
            if (line.length() == 0) {
                // Built leniently, as read: a line without a name keeps its empty name.
                Headers.Builder headers = new Headers.Builder();
                for (int i = 0; i < list.size(); i += 2) {
                    headers.addLenient$okhttp((String) list.get(i), (String) list.get(i + 1));
                }
                return headers.build();
            }
            // a colon at index 0 is skipped here so a leading ':' yields an empty name
            int colon = StringsKt.indexOf(line, ':', 1, false);
            if (colon != -1) {
                // "X-Foo: bar" gives name "X-Foo" and value "bar"; spaces before the colon stay in
                // the name.
                String name = line.substring(0, colon);
                colon++;
                String value = line.substring(colon);
                list.add(name);
                list.add(StringsKt.trim(value).toString());
                continue;
            }
            // Reached only when no colon follows the first character, so a single leading colon
            // gives an empty name and the rest as the value.
            if (line.charAt(0) == ':') {
                String value = line.substring(1);
                list.add("");
                list.add(StringsKt.trim(value).toString());
                continue;
            }
            // A line with no colon becomes a value under an empty name, so "abc" gives ("",
            // "abc").
            list.add("");
            list.add(StringsKt.trim(line).toString());
        }
    }
}
