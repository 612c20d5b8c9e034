// Not compiled: dead library pieces R8 had merged into app.board.JsonWriter, moved here verbatim:
// kotlinx.serialization's internal Composer over a JsonToStringWriter (ctor, enable/disable = indent/
// nextItem, print* and printQuoted with an inlined writeQuoted), no caller in the app; and an unrelated
// merged (LocalRecord, RemoteRecord) constructor with no caller and no such classes in the app.
// The app's half of JsonWriter (the light cone drawGradientArc/buildPoints) stays in src/main/java.

import records.LocalRecord;
import records.RemoteRecord;

    /**
     * Starts with the flag set; enable and disable only flip it.
     */
    public JsonWriter(L0.a_2 output) {
        this.output = output;
        enabled = true;
    }

    /**
     * Output lists the local entries followed by the remote ones. The flag is set only when the
     * remote version compares above the local one, so equal versions leave it false: for example,
     * remote "2" against local "1" sets it.
     */
    public JsonWriter(LocalRecord local, RemoteRecord remote) {
        output = Extensions.toList(local.info.data.entries().plus(remote.data.entries()));
        String currentVersion = local.info.version;
        enabled = remote.version.compareTo(currentVersion) > 0;
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    /**
     * The value is widened to long before String.valueOf, so the plain signed decimal is written:
     * byte -5 becomes "-5". writeInt and writeShort do the same.
     */
    public void writeByte(byte value) {
        ((L0.a_2) output).i(String.valueOf((long) value));
    }

    /**
     * Calls c with the current position b and a count of 1 before storing, then puts the char at b
     * and advances b.
     */
    public void writeChar(char c) {
        L0.a_2 writer = (L0.a_2) output;
        writer.c(writer.b, 1);
        ((char[]) writer.c)[writer.b++] = c;
    }

    public void writeInt(int i) {
        ((L0.a_2) output).i(String.valueOf((long) i));
    }

    public void writeLong(long l) {
        ((L0.a_2) output).i(String.valueOf(l));
    }

    public void writeRaw(String raw) {
        ((L0.a_2) output).i(raw);
    }

    public void writeShort(short s) {
        ((L0.a_2) output).i(String.valueOf((long) s));
    }

    /**
     * If the marker table flags no character, the text is copied once behind an opening quote and
     * closed at end. For "ab" at position 10 this puts quotes at 10 and 13, the letters at 11 and
     * 12, and b becomes 14.
     */
    public void writeString(String str) {
        L0.a_2 writer = (L0.a_2) output;
        int needed = str.length() + 2;
        writer.c(writer.b, needed);
        char[] out = (char[]) writer.c;
        int start = writer.b;
        int from = start + 1;
        out[start] = '"';
        int length = str.length();
        str.getChars(0, length, out, from);
        int end = length + from;
        for (int ptr = from; ptr < end; ptr++) {
            char ch = out[ptr];
            byte[] markers = p2.A_2.b;
            // Characters at or beyond the table length are never flagged.
            if (ch < markers.length && markers[ch] != 0) {
                // needs escaping: rewrite from the first character that needs it
                int textLength = str.length();
                // Rewrites from the first flagged character's index in str onward; characters
                // before it stay as copied.
                for (int index = ptr - from; index < textLength; index++) {
                    writer.c(ptr, 2);
                    char current = str.charAt(index);
                    byte[] escapeMarkers = p2.A_2.b;
                    int next;
                    if (current < escapeMarkers.length) {
                        byte marker = escapeMarkers[current];
                        if (marker != 0) {
                            // Marker 1 copies this character's replacement string from p2.A_2.a
                            // and moves ptr and b past it.
                            if (marker == 1) {
                                String escape = p2.A_2.a[current];
                                writer.c(ptr, escape.length());
                                char[] buffer = (char[]) writer.c;
                                escape.getChars(0, escape.length(), buffer, ptr);
                                ptr = writer.b = escape.length() + ptr;
                                continue;
                            }
                            // Any other nonzero marker writes a backslash and then the marker
                            // value as a char, the two places requested by c at the top of the
                            // loop.
                            char[] buffer = (char[]) writer.c;
                            buffer[ptr] = '\\';
                            buffer[ptr + 1] = (char) marker;
                            ptr += 2;
                            writer.b = ptr;
                            continue;
                        }
                        char[] buffer = (char[]) writer.c;
                        next = ptr + 1;
                        buffer[ptr] = current;
                    } else {
                        char[] buffer = (char[]) writer.c;
                        next = ptr + 1;
                        buffer[ptr] = current;
                    }
                    ptr = next;
                }
                writer.c(ptr, 1);
                ((char[]) writer.c)[ptr] = '"';
                writer.b = ptr + 1;
                return;
            }
        }
        out[end] = '"';
        writer.b = end + 1;
    }

    public void flushState() {}

    public void clearState() {}
