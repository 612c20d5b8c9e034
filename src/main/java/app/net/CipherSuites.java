/*
 * Percent-encodes and percent-decodes a range of a string, splits a query string into a flat list
 * of names and values, and maps cipher suite names to CipherSuite objects held in the static
 * CipherSuite.byName map. Encoding and decoding scan ahead first and return a plain substring when
 * nothing changes, building a Buffer only from the first character that needs work. register
 * always replaces the mapping for its name. lookup reuses an entry, tries the TLS_/SSL_ twin name,
 * and then stores its result under the requested name, all while holding the map's lock.
 */
package app.net;

import io.Buffer;

import text.CharSets;
import text.Charsets;

import util.HexDigits;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CipherSuites {
    public static final CipherSuites INSTANCE = new CipherSuites();
    public static final CipherSuites SHARED = new CipherSuites();
    public static final CipherSuites DEFAULT = new CipherSuites();

    /**
     * Creates a fresh suite and puts it under the map's lock, replacing any earlier entry for the
     * same name, so later lookups return this object.
     */
    public static final CipherSuite register(CipherSuites suites, String name) {
        CipherSuite suite = new CipherSuite(name);
        synchronized (CipherSuite.byName) {
            CipherSuite.byName.put(name, suite);
        }
        return suite;
    }

    // Bits of mask select defaults: 1 start, 2 end, 8/16/32/64 turn the matching option off.
    public static String percentEncode(String input, int pos, int limit, String encodeSet, int mask) {
        // With mask 3 both bits apply, so the whole string is processed whatever pos and limit
        // were passed.
        if ((mask & 1) != 0) {
            pos = 0;
        }
        if ((mask & 2) != 0) {
            limit = input.length();
        }
        boolean keepEscapes = (mask & 8) == 0;
        boolean validateEscapes = (mask & 0x10) == 0;
        boolean plusIsSpace = (mask & 0x20) == 0;
        boolean allowUnicode = (mask & 0x40) == 0;
        int index = pos;
        while (index < limit) {
            int codePoint = input.codePointAt(index);
            // Fast path: a code point stays as-is when it is printable, ASCII or allowed Unicode,
            // outside encodeSet, an acceptable '%', and not a '+' that must be rewritten.
            if (codePoint >= 32 && codePoint != 127 && (codePoint < 128 || allowUnicode)
                    && !CharSets.contains(encodeSet, (char) codePoint)
                    && (codePoint != 37 || keepEscapes && (!validateEscapes || isValidPercentEscape(index, limit, input)))
                    && (codePoint != 43 || !plusIsSpace)) {
                index += Character.charCount(codePoint);
                continue;
            }
            // The unchanged prefix is copied once, and the loop below restarts at the first code
            // point that needs handling.
            Buffer buffer = new Buffer();
            buffer.writeUtf8(pos, index, input);
            Buffer utf8Buffer = null;
            int current;
            for (; index < limit; index += Character.charCount(current)) {
                current = input.codePointAt(index);
                // Tabs, line feeds, form feeds and carriage returns are dropped from already encoded input
                if (!keepEscapes || current != 9 && current != 10 && current != 12 && current != 13) {
                    // When plusIsSpace holds, '+' becomes "+" while escapes are kept and "%2B"
                    // otherwise.
                    if (current == 43 && plusIsSpace) {
                        String plus;
                        if (keepEscapes) {
                            plus = "+";
                        } else {
                            plus = "%2B";
                        }
                        buffer.writeUtf8(0, plus.length(), plus);
                    } else if (current >= 32 && current != 127 && (current < 128 || allowUnicode)
                            && !CharSets.contains(encodeSet, (char) current)
                            && (current != 37 || keepEscapes && (!validateEscapes || isValidPercentEscape(index, limit, input)))) {
                        buffer.writeUtf8CodePoint(current);
                    } else {
                        // The scratch buffer is created on first use and drained after each code
                        // point, so it can be reused.
                        if (utf8Buffer == null) {
                            utf8Buffer = new Buffer();
                        }
                        utf8Buffer.writeUtf8CodePoint(current);
                        while (!utf8Buffer.exhausted()) {
                            byte value = utf8Buffer.readByte();
                            // Each UTF-8 byte becomes '%' plus two hex digits, high nibble first;
                            // for example 'é' (U+00E9) is the bytes C3 A9 and becomes "%C3%A9".
                            buffer.writeByte(37);
                            char[] hexDigits = Urls.HEX_DIGITS;
                            buffer.writeByte(hexDigits[(value & 0xff) >> 4 & 0xf]);
                            buffer.writeByte(hexDigits[value & 0xf]);
                        }
                    }
                }
            }
            return buffer.readString(buffer.size, Charsets.charset);
        }
        return input.substring(pos, limit);
    }

    public static boolean isValidPercentEscape(int pos, int limit, String input) {
        // The two hex digits must lie before limit; with "%41", pos 0 and limit 3, last is 2, so
        // the escape is valid.
        int last = pos + 2;
        return last < limit && input.charAt(pos) == '%' && HexDigits.digit(input.charAt(pos + 1)) != -1
                && HexDigits.digit(input.charAt(last)) != -1;
    }

    public static String percentDecode(String input, int pos, int limit, int mask) {
        if ((mask & 1) != 0) {
            pos = 0;
        }
        if ((mask & 2) != 0) {
            limit = input.length();
        }
        // Bits 1 and 2 pick the range as in percentEncode, and bit 4 keeps '+' literal.
        boolean plusIsSpace = (mask & 4) == 0;
        int index = pos;
        while (index < limit) {
            char c = input.charAt(index);
            if (c != '%' && (c != '+' || !plusIsSpace)) {
                index++;
                continue;
            }
            Buffer buffer = new Buffer();
            buffer.writeUtf8(pos, index, input);
            while (index < limit) {
                int codePoint = input.codePointAt(index);
                int last = index + 2;
                // An escape needs two characters before limit, so a trailing "%4" is not decoded
                // and is copied literally below.
                if (codePoint == 37 && last < limit) {
                    int high = HexDigits.digit(input.charAt(index + 1));
                    int low = HexDigits.digit(input.charAt(last));
                    if (high != -1 && low != -1) {
                        // For "%41", high is 4 and low is 1, which writes byte 0x41.
                        buffer.writeByte((high << 4) + low);
                        // '%' counts as one char, so index moves to last + 1, past all three
                        // characters.
                        index = Character.charCount(codePoint) + last;
                        continue;
                    }
                } else if (codePoint == 43 && plusIsSpace) {
                    buffer.writeByte(32);
                    index++;
                    continue;
                }
                // Malformed escapes and all other characters are copied unchanged.
                buffer.writeUtf8CodePoint(codePoint);
                index += Character.charCount(codePoint);
            }
            return buffer.readString(buffer.size, Charsets.charset);
        }
        return input.substring(pos, limit);
    }

    /**
     * Returns alternating name and value entries; a segment with no '=' before its '&' adds its
     * text and null, so "a=1&b" gives a, 1, b, null.
     */
    public static ArrayList parseQueryPairs(String input) {
        String value;
        ArrayList pairs = new ArrayList();
        int start = 0;
        // Because the loop runs while start is at most the length, an input ending in '&' adds one
        // more empty name with a null value.
        while (start <= input.length()) {
            int ampersand = CharSets.indexOf(input, '&', start, 4);
            if (ampersand == -1) {
                ampersand = input.length();
            }
            int equals = CharSets.indexOf(input, '=', start, 4);
            // An '=' past this segment's '&' belongs to a later segment, so it is ignored here.
            if (equals != -1 && equals <= ampersand) {
                pairs.add(input.substring(start, equals));
                value = input.substring(equals + 1, ampersand);
            } else {
                pairs.add(input.substring(start, ampersand));
                value = null;
            }
            pairs.add(value);
            start = ampersand + 1;
        }
        return pairs;
    }

    public synchronized CipherSuite lookup(String name) {
        LinkedHashMap byName = CipherSuite.byName;
        synchronized (byName) {
            CipherSuite suite = (CipherSuite) byName.get(name);
            if (suite == null) {
                // Names are shared between the TLS_ and SSL_ prefixes
                String alternate;
                // Only the four-character prefix is swapped; a name with neither prefix makes the
                // second lookup repeat the first.
                if (name.startsWith("TLS_")) {
                    alternate = "SSL_".concat(name.substring(4));
                } else if (name.startsWith("SSL_")) {
                    alternate = "TLS_".concat(name.substring(4));
                } else {
                    alternate = name;
                }
                suite = (CipherSuite) byName.get(alternate);
                if (suite == null) {
                    // A suite created here is stored under the requested name only, not under the
                    // alternate.
                    suite = new CipherSuite(name);
                }
                // Caching under the requested name means that after "TLS_X" is registered, looking
                // up "SSL_X" finds the same object directly next time.
                byName.put(name, suite);
            }
            return suite;
        }
    }
}
