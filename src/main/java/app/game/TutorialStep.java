/*
 * Holds in-game help content for a LevelSession and draws the current help page. The LevelSession
 * constructor sets kind 0. It stores per-level tip texts in extra, with a second entry in debug
 * mode, and a map of named tips in label, each pairing a string resource with a SceneSelector.
 * getItems builds the help pages on first use and caches them in items. setValue selects a page
 * and restarts the text animation clock, and draw renders each entry of that page whose callback
 * yields a ScaledSample.
 */
package app.game;

import com.solderio.R;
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

    public TutorialStep(LevelSession levelSession) {
        this.kind = 0;
        this.source = levelSession;
        // Starts as a one-entry map for lev21.ps. In debug mode, lev84.ps is added through a
        // LinkedHashMap copy, because singletonMap cannot be modified; the copy keeps lev21.ps
        // first.
        Map ps = Collections.singletonMap("lev21.ps", GameUtils.getString(R.string.tip_level_21));
        if (levelSession.host.isDebugMode()) {
            String str = GameUtils.getString(R.string.tip_level_84);

            if (ps.isEmpty()) {
                ps = Collections.singletonMap("lev84.ps", str);
            } else {
                LinkedHashMap mutableMap = new LinkedHashMap(ps);
                mutableMap.put("lev84.ps", str);
                ps = mutableMap;
            }

        }
        this.extra = ps;
        // Seven named tips. mapOf keeps this insertion order.
        Pair[] pairs = new Pair[7];
        pairs[0] = new Pair("ver52msg", new IndexedCallback(R.string.tip_levels_reshuffled, new SceneSelector(5)));
        pairs[1] = new Pair("wide", new IndexedCallback(R.string.tip_wide_level, new SceneSelector(6)));
        pairs[2] = new Pair("bothhands", new IndexedCallback(R.string.tip_both_hands, new SceneSelector(7)));
        pairs[3] = new Pair("zoomin", new IndexedCallback(R.string.tip_zoom_in, new SceneSelector(8)));
        pairs[4] = new Pair("shakeCollisions", new IndexedCallback(R.string.tip_shake_collisions, new SceneSelector(9)));
        pairs[5] = new Pair("shakeInertia", new IndexedCallback(R.string.tip_shake_inertia, new SceneSelector(10)));
        pairs[6] = new Pair("fromscratch", new IndexedCallback(R.string.tip_from_scratch, new SceneSelector(11)));
        this.label = MapsKt.mapOf(pairs);
    }

    public final void draw(Canvas canvas, LevelSession levelSession) {
        // value is the page index set by setValue, and null draws nothing. An index outside
        // getItems' range throws IndexOutOfBoundsException.
        Integer n = (Integer) this.value;
        if (n != null) {
            for (NamedCallback namedCallback : (List<NamedCallback>) this.getItems().get(n.intValue())) {
                Object t;
                try {
                    // The cast is inside the try. A throwing callback and a result of the wrong
                    // type both become a failure, which is turned into null and skipped, like a
                    // null result.
                    t = (ScaledSample) namedCallback.callback.invoke(levelSession);
                } catch (Throwable throwable) {
                    t = ResultKt.createFailure(throwable);
                }
                if (t instanceof Result.Failure) {
                    t = null;
                }
                ScaledSample hintData = (ScaledSample) t;
                if (hintData == null) continue;
                // Each entry's name is drawn as animated text at a third of the sample's scale,
                // timed from TextEffects.startTime. The helper bitmap for the layout is drawn
                // after it.
                LabelLayout labelLayout = new LabelLayout(hintData, levelSession, canvas);
                String string = namedCallback.name;
                float f = hintData.scale;
                long l = TextEffects.startTime;
                BodyOffsetFunction bodyOffsetFunction = new BodyOffsetFunction(hintData, levelSession, labelLayout, 0);
                TextEffects.drawAnimatedText(string, labelLayout.align, levelSession, canvas, l, f * 0.333f, 0.4f, 1.0f, bodyOffsetFunction);
                HelpFlow.drawHelperBitmap(labelLayout);
            }
        }
    }

    public final List getItems() {
        // Pages are built once and cached. The debug-mode check runs only on that first call, so
        // later mode changes leave the pages as they are.
        List items = (List) this.items;
        if (items != null) {
            return items;
        }
        // One group of menu entries per page; the last group is added only in debug mode.
        List levelAndSaveHints = (List) CollectionsKt.listOf(new List[]{
                CollectionsKt.listOf(new NamedCallback[]{new NamedCallback(GameUtils.getString(R.string.help_page_control_platform), new SceneSelector(4)), new NamedCallback(GameUtils.getString(R.string.help_page_target), new SceneSelector(12))}),
                Collections.singletonList(new NamedCallback(GameUtils.getString(R.string.help_page_goal), new SceneSelector(13))),
                CollectionsKt.listOf(new NamedCallback[]{new NamedCallback(GameUtils.getString(R.string.help_page_rotate_handle), new SceneSelector(14)), new NamedCallback(GameUtils.getString(R.string.help_page_steel), new SceneSelector(15))}),
                CollectionsKt.listOf(new NamedCallback[]{new NamedCallback(GameUtils.getString(R.string.help_page_library), new SceneSelector(16)), new NamedCallback(GameUtils.getString(R.string.help_page_drag_piece), new SceneSelector(17))}),
                Collections.singletonList(new NamedCallback(GameUtils.getString(R.string.help_page_start), new SceneSelector(18))),
                Collections.singletonList(new NamedCallback(GameUtils.getString(R.string.help_page_hint_button), new SceneSelector(19)))
        });
        // plus appends this list as one more page: 6 pages normally, 7 in debug mode.
        List debugHints = Collections.singletonList(new NamedCallback(GameUtils.getString(R.string.help_page_undo_button), new SceneSelector(20)));
        if (!((LevelSession) this.source).host.isDebugMode()) {
            debugHints = null;
        }
        if (debugHints != null) {
            levelAndSaveHints = (List) CollectionsKt.plus((Collection) levelAndSaveHints, (Object) debugHints);
        }
        this.items = levelAndSaveHints;
        return levelAndSaveHints;
    }

    public final void setValue(Integer n) {
        // Resetting startTime makes the selected page's text animation start from the moment the
        // page is chosen.
        TextEffects.startTime = System.currentTimeMillis();
        this.value = n;
    }

    @Override
    public final String toString() {
        // Every kind falls to the default and returns Object's toString.
        switch (this.kind) {
            default:
                return super.toString();
        }
    }
}
