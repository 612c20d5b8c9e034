package app.game;

import java.io.EOFException;
import java.util.ArrayList;

public final class HeaderReader {
    public long limit;
    public Object source;

    /**
     * Reads lines until an empty one, collecting alternating name and value entries; the empty
     * line ends the block.
     */
    public r2.k readHeaders() throws EOFException {
        // Initial capacity 20 holds ten name/value pairs before growing.
        ArrayList list = new ArrayList<>(20);
        while (true) {
            String line = ((E2.p_2) this.source).g(this.limit);
            // Only the line's characters come off limit.
            this.limit -= (long) line.length();
            if (line.length() == 0) {
                return new r2.k((String[]) list.toArray(new String[0]));
            }
            // a colon at index 0 is skipped here so a leading ':' yields an empty name
            int colon = b2.f_2.m0(line, ':', 1, 4);
            if (colon != -1) {
                String name = line.substring(0, colon);
                colon++;
                String value = line.substring(colon);
                list.add(name);
                list.add(b2.f_2.F0(value).toString());
                continue;
            }
            if (line.charAt(0) == ':') {
                String value = line.substring(1);
                list.add("");
                list.add(b2.f_2.F0(value).toString());
                continue;
            }
            // A line with no colon at all becomes a value with an empty name.
            list.add("");
            list.add(b2.f_2.F0(line).toString());
        }
    }
}
