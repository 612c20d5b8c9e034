package app.game;

import android.graphics.Canvas;
import android.util.Base64;

import app.hint.TextEffects;
import com.solderio.global.GameUtils;
import com.solderio.global.LevelSession;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Shared holder whose fields are filled by one of several constructors; {@code kind} tells which.
 */
public final class TutorialStep {
    /**
     * Which fields are set depends on kind: 0 is built from a LevelSession, 1 holds version parts,
     * 3 describes a request and 4 a font request. Non-final fields a
     * constructor skips stay null.
     */
    public Object items;
    public final int kind;
    public final Object source;
    public Object value;
    public final Object extra;
    public Object label;

    /**
     * Kind 0: extra gets the message map and label the keyed callbacks. items is filled lazily by
     * getItems, and value stays null until setValue, so draw shows nothing before then.
     */
    public TutorialStep(LevelSession levelSession) {
        this.kind = 0;
        this.source = levelSession;
        Map ps = Collections.singletonMap("lev21.ps", GameUtils.getString(2131755037));
        if (levelSession.host.isDebugMode()) {
            String str = GameUtils.getString(2131755046);

            if (ps.isEmpty()) {
                ps = Collections.singletonMap("lev84.ps", str);
            } else {
                // singletonMap cannot be modified, so it is copied first; insertion order keeps
                // the "lev21.ps" entry ahead of the debug-only one.
                LinkedHashMap mutableMap = new LinkedHashMap(ps);
                mutableMap.put("lev84.ps", str);
                ps = mutableMap;
            }

        }
        this.extra = ps;
        // Seven keyed entries, tied in order to SceneSelector ids 5 through 11.
        Pair[] pairs = new Pair[7];
        pairs[0] = new Pair("ver52msg", new IndexedCallback(2131755035, new SceneSelector(5)));
        pairs[1] = new Pair("wide", new IndexedCallback(2131755039, new SceneSelector(6)));
        pairs[2] = new Pair("bothhands", new IndexedCallback(2131755030, new SceneSelector(7)));
        pairs[3] = new Pair("zoomin", new IndexedCallback(2131755048, new SceneSelector(8)));
        pairs[4] = new Pair("shakeCollisions", new IndexedCallback(2131755041, new SceneSelector(9)));
        pairs[5] = new Pair("shakeInertia", new IndexedCallback(2131755042, new SceneSelector(10)));
        pairs[6] = new Pair("fromscratch", new IndexedCallback(2131755044, new SceneSelector(11)));
        this.label = MapsKt.mapOf(pairs);
    }

    /**
     * Kind 3: the map must not be null, since buildRequest and toString call isEmpty on it.
     */
    public TutorialStep(HttpUrl url, String string, Headers headers, RequestBody body, Map map) {
        this.kind = 3;
        this.source = url;
        this.value = string;
        this.items = headers;
        this.extra = map;
    }

    /**
     * Kind 4: the first, second and list arguments must be non-null. A null third part shows as
     * "null" in label, e.g. ("a", "b", null) gives "a-b-null".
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
     * Kind 1: null parts become "UNAVAILABLE" so toString can drop them by comparison.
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
     * Draws the page whose index is in value, for kind 0 only. A null value draws nothing, and an
     * index past getItems throws.
     */
    public final void draw(Canvas canvas, LevelSession levelSession) {
        Integer n = (Integer) this.value;
        if (n != null) {
            for (NamedCallback namedCallback : (List<NamedCallback>) this.getItems().get(n.intValue())) {
                Object t;
                try {
                    // The cast is inside the try, so a callback that throws or returns another
                    // type is skipped and the rest of the page still draws.
                    t = (HintData) namedCallback.callback.invoke(levelSession);
                } catch (Throwable throwable) {
                    t = ResultKt.createFailure(throwable);
                }
                if (t instanceof Result.Failure) {
                    t = null;
                }
                HintData hintData = (HintData) t;
                if (hintData == null) continue;
                LabelLayout labelLayout = new LabelLayout(hintData, levelSession, canvas);
                String string = namedCallback.name;
                float f = hintData.scale;
                // All labels share the start time that setValue resets, so they animate together
                // from each page change.
                long l = TextEffects.startTime;
                BodyOffsetFunction bodyOffsetFunction = new BodyOffsetFunction(hintData, levelSession, labelLayout, 0);
                TextEffects.drawAnimatedText(string, labelLayout.anchor, levelSession, canvas, l, f * 0.333f, 0.4f, 1.0f, bodyOffsetFunction);
                HelpFlow.drawHelperBitmap(labelLayout);
            }
        }
    }

    /**
     * Built on first call and cached in items, so debug mode is checked once. Later mode changes
     * do not alter the pages.
     */
    public final List getItems() {
        List items = (List) this.items;
        if (items != null) {
            return items;
        }
        // One group of menu entries per page; the last group is added only in debug mode.
        List levelAndSaveHints = (List) CollectionsKt.listOf(new List[]{
                CollectionsKt.listOf(new NamedCallback[]{new NamedCallback(GameUtils.getString(2131755024), new SceneSelector(4)), new NamedCallback(GameUtils.getString(2131755028), new SceneSelector(12))}),
                Collections.singletonList(new NamedCallback(GameUtils.getString(2131755126), new SceneSelector(13))),
                CollectionsKt.listOf(new NamedCallback[]{new NamedCallback(GameUtils.getString(2131755036), new SceneSelector(14)), new NamedCallback(GameUtils.getString(2131755045), new SceneSelector(15))}),
                CollectionsKt.listOf(new NamedCallback[]{new NamedCallback(GameUtils.getString(2131755034), new SceneSelector(16)), new NamedCallback(GameUtils.getString(2131755047), new SceneSelector(17))}),
                Collections.singletonList(new NamedCallback(GameUtils.getString(2131755033), new SceneSelector(18))),
                Collections.singletonList(new NamedCallback(GameUtils.getString(2131755032), new SceneSelector(19)))
        });
        List debugHints = Collections.singletonList(new NamedCallback(GameUtils.getString(2131755038), new SceneSelector(20)));
        if (!((LevelSession) this.source).host.isDebugMode()) {
            debugHints = null;
        }
        if (debugHints != null) {
            // The debug group comes after the six regular pages, so it is always the last index.
            levelAndSaveHints = (List) CollectionsKt.plus((Collection) levelAndSaveHints, (Object) debugHints);
        }
        this.items = levelAndSaveHints;
        return levelAndSaveHints;
    }

    /**
     * Only for kind 3. The tags are copied into a new map, so edits to the request's map do not
     * reach this step.
     */
    public final Request.Builder buildRequest() {
        Request.Builder request = new Request.Builder();
        request.d = new LinkedHashMap();
        request.url((HttpUrl) this.source);
        request.b = (String) this.value;
        Map tags = (Map) this.extra;
        request.d = tags.isEmpty() ? new LinkedHashMap() : new LinkedHashMap(tags);
        request.headers((Headers) this.items);
        return request;
    }

    /**
     * The clock is reset before the page changes so the next draw starts its animation from zero.
     */
    public final void setValue(Integer n) {
        TextEffects.startTime = System.currentTimeMillis();
        this.value = n;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 1: {
                String string = (String) this.source;
                String string2 = (String) this.value;
                String string3 = (String) this.items;
                String string4 = (String) this.extra;
                String string5 = (String) this.label;

                // Capacity is only a sizing hint: 20 characters plus the five parts.
                StringBuilder stringBuilder = new StringBuilder(20 + string.length() + string2.length() + string3.length() + string4.length() + string5.length());
                stringBuilder.append("VersionInfo(").append(string).append(':').append(string2);
                // Unavailable optional parts are dropped, e.g. value "4.5" with the rest
                // unavailable gives "VersionInfo(org.apache.http.client:4.5)". value is printed
                // even when unavailable.
                if (!"UNAVAILABLE".equals(string3)) {
                    stringBuilder.append(':').append(string3);
                }
                if (!"UNAVAILABLE".equals(string4)) {
                    stringBuilder.append(':').append(string4);
                }
                stringBuilder.append(')');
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
                sb.append((HttpUrl) this.source);
                Headers headers = (Headers) this.items;
                // With no headers the section is omitted. Otherwise pairs print as name:value
                // joined by ", ".
                if (headers.size() != 0) {
                    sb.append(", headers=[");
                    Iterator it = headers.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        Object item = it.next();
                        int i2 = i + 1;
                        if (i < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        Pair pair = (Pair) item;
                        String str = (String) pair.getFirst();
                        String str2 = (String) pair.getSecond();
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
                for (int i = 0; i < ((List) this.items).size(); ++i) {
                    stringBuilder.append(" [");
                    List list2 = (List) ((List) this.items).get(i);
                    for (int j = 0; j < list2.size(); ++j) {
                        stringBuilder.append(" \"");
                        // Flag 0 is Base64.DEFAULT, which adds line breaks, so a certificate may
                        // end with a newline inside its quotes.
                        stringBuilder.append(Base64.encodeToString((byte[]) list2.get(j), 0));
                        stringBuilder.append("\"");
                    }
                    stringBuilder.append(" ]");
                }
                stringBuilder.append("}mCertificatesArray: 0");
                return stringBuilder.toString();
            }
            default:
                return super.toString();
        }
    }
}
