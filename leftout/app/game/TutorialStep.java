// Not compiled: dead library pieces (no caller in the app) that R8 had merged into TutorialStep: Apache httpcore
// VersionInfo (kind 1), okhttp3 Request (kind 3, with its builder copy) and androidx core FontRequest (kind 4).
// Moved here verbatim, in their original order (constructors, buildRequest, toString cases).
package app.game;

import android.util.Base64;
import java.util.Iterator;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One class serves three unrelated shapes chosen by kind (1, 3 or 4), and the shared fields
 * source, value, items, extra and label hold different types for each; every method below must
 * cast them by the same kind, so a field read with the wrong kind fails with a ClassCastException.
 */
public final class TutorialStep {
    /**
     * Kind 3 stores the url in source, the method text in value, the headers in items and the tag
     * map in extra; label stays unset, and toString never reads it for this kind.
     */
    public TutorialStep(r2.m_2 url, String string, r2.k headers, W2.d_2 body, Map map) {
        this.kind = 3;
        this.source = url;
        this.value = string;
        this.items = headers;
        this.extra = map;
    }

    /**
     * Kind 4 rejects a null authority, package or certificate list, but accepts a null query; the
     * label joins the three strings with hyphens, so ("a", "b", "c") gives "a-b-c" and a null
     * query gives "a-b-null".
     */
    public TutorialStep(String string, String string2, String string3, List list) {
        this.kind = 4;
        Objects.requireNonNull(string);
        this.source = string;
        Objects.requireNonNull(string2);
        this.value = string2;
        this.extra = string3;
        Objects.requireNonNull(list);
        this.items = list;
        this.label = string + "-" + string2 + "-" + string3;
    }

    /**
     * Kind 1 fixes source to the client name and replaces each null argument with the
     * "UNAVAILABLE" marker, so toString compares against that marker and needs no null checks.
     */
    public TutorialStep(String string, String string2, String string3, String string4) {
        this.kind = 1;
        this.source = "org.apache.http.client";
        this.value = string == null ? "UNAVAILABLE" : string;
        this.items = string2 == null ? "UNAVAILABLE" : string2;
        this.extra = string3 == null ? "UNAVAILABLE" : string3;
        this.label = string4 == null ? "UNAVAILABLE" : string4;
    }

    /**
     * Copies kind 3's url, method, headers (through h()) and tag map into a fresh A0.n_2 in fields
     * a, b, c and d; it is only valid when kind is 3, since other kinds hold other types in these
     * fields.
     */
    public final A0.n_2 buildRequest() {
        A0.n_2 request = new A0.n_2();
        request.d = new LinkedHashMap();
        request.a = (r2.m_2) this.source;
        request.b = (String) this.value;
        Map tags = (Map) this.extra;
        // The tag map is copied into a new LinkedHashMap rather than shared, so later edits to the
        // result's map leave this step's map and its insertion order untouched; an empty map gets
        // its own fresh instance too.
        request.d = tags.isEmpty() ? new LinkedHashMap() : new LinkedHashMap(tags);
        request.c = ((r2.k) this.items).h();
        return request;
    }

    public final String toString() {
        switch (this.kind) {
            case 1: {
                String string = (String) this.source;
                String string2 = (String) this.value;
                String string3 = (String) this.items;
                String string4 = (String) this.extra;
                String string5 = (String) this.label;

                // The capacity is 20 characters plus the five lengths, which is enough for the
                // literal text and separators, so the builder need not grow.
                StringBuilder stringBuilder = new StringBuilder(20 + string.length() + string2.length() + string3.length() + string4.length() + string5.length());
                // With value "x", items "1.0" and extra and label both "UNAVAILABLE", the result
                // is "VersionInfo(org.apache.http.client:x:1.0)".
                stringBuilder.append("VersionInfo(").append(string).append(':').append(string2);
                if (!"UNAVAILABLE".equals(string3)) {
                    stringBuilder.append(':').append(string3);
                }
                if (!"UNAVAILABLE".equals(string4)) {
                    stringBuilder.append(':').append(string4);
                }
                stringBuilder.append(')');
                // The label goes after the closing parenthesis, prefixed with '@'.
                if (!"UNAVAILABLE".equals(string5)) {
                    stringBuilder.append('@').append(string5);
                }
                return stringBuilder.toString();
            }
            case 3: {
                StringBuilder sb = new StringBuilder();
                sb.append("Request{");
                sb.append("method=");
                sb.append((String) this.value);
                sb.append(", url=");
                sb.append((r2.m_2) this.source);
                r2.k headers = (r2.k) this.items;
                // The headers part is written only when there is at least one entry; two entries
                // give "headers=[A:1, B:2]", and the url is written through its own toString.
                if (headers.size() != 0) {
                    sb.append(", headers=[");
                    Iterator it = headers.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        Object item = it.next();
                        int i2 = i + 1;
                        // The counter turns negative only after more than Integer.MAX_VALUE items,
                        // and the check then stops with an ArithmeticException instead of
                        // mis-numbering.
                        if (i < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        D1.h_2 pair = (D1.h_2) item;
                        String str = (String) pair.a;
                        String str2 = (String) pair.b;
                        // The ", " separator goes before every entry except the first, so there is
                        // no trailing comma.
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(str);
                        sb.append(':');
                        sb.append(str2);
                        i = i2;
                    }
                    sb.append(']');
                }
                Map tags = (Map) this.extra;
                // The tags part uses the map's own toString and is left out entirely when the map
                // is empty.
                if (!tags.isEmpty()) {
                    sb.append(", tags=");
                    sb.append(tags);
                }
                sb.append('}');
                return sb.toString();
            }
            case 4: {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("FontRequest {mProviderAuthority: " + (String) this.source + ", mProviderPackage: " + (String) this.value + ", mQuery: " + (String) this.extra + ", mCertificates:");
                // Each inner list of byte arrays becomes one bracketed group, and each array in it
                // is written in Base64 with flags 0 inside quotes.
                for (int i = 0; i < ((List) this.items).size(); ++i) {
                    stringBuilder.append(" [");
                    List list2 = (List) ((List) this.items).get(i);
                    for (int j = 0; j < list2.size(); ++j) {
                        stringBuilder.append(" \"");
                        stringBuilder.append(Base64.encodeToString((byte[]) list2.get(j), 0));
                        stringBuilder.append("\"");
                    }
                    stringBuilder.append(" ]");
                }
                stringBuilder.append("}mCertificatesArray: 0");
                return stringBuilder.toString();
            }
        }
    }
}
