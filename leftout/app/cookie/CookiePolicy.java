// Decompiled third-party library code (Apache HttpClient cookie specs, okhttp PublicSuffixDatabase rule search, emoji2 input editing, Firebase components and database) that R8 merged into app.cookie.CookiePolicy; not compiled: those libraries are not part of the build and the app calls none of these members.
package app.cookie;

import android.text.Editable;
import android.text.Selection;

import androidx.emoji2.text.EmojiSpan;

import app.cache.CacheEntry;
import app.cache.Describable;
import app.core.MultiAdapter;
import app.profile.ProfileInstallCallback;
import app.util3.Helpers;

import base.ComponentFactory;
import base.GameView;
import base.OkButton;

import checks.Args;

import collections.CollectionUtils;
import collections.EmptyList;
import collections.ListUtils;

import com.google.firebase.components.ComponentRegistrar;

import components.Component;

import data.Tables;

import events.Listener;
import events.Lookup;

import filter.FilterDelegate;

import flow.Processor;
import flow.Sequencer;

import index.ChildEntry;
import index.QueryIndex;

import input.BatchEditor;

import marking.Marker;

import observe.Observer;

import params.Globals;
import world.PhysParam;

import physics.ItemPair;
import physics.ObjectGroup;
import physics.Particle;
import physics.Strand;
import physics.TouchTracker;

import resolve.Resolver;

import rules.RuleChain;
import rules.RuleEntry;
import rules.RuleSet;

import streams.Sink;
import streams.Source;

import tracking.Tracker;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

/**
 * The behaviour of getAttributeName and toString depends on variant, which each constructor sets
 * once.
 */
public class CookiePolicy implements OkButton, Listener, Lookup, Observer, FilterDelegate, Sink, Source, Processor, Resolver, Tracker, Marker, Describable, CacheEntry, Sequencer {

    public static CookiePolicy instance;

    /**
     * Fixed at construction. getAttributeName maps 20 to "domain", 25 to "discard", 26 to "port"
     * and anything else to "version"; toString gives "best-match" only for 21.
     */
    public final int variant;

    /**
     * Stores the variant and ignores the flag, skipping the RuleSet switch of the one-argument
     * constructor; the array constructor uses this form for its entries.
     */
    public CookiePolicy(int variant, boolean flag) {
        this.variant = variant;
    }

    /**
     * Variant 23 builds a RuleSet with count 2, 24 uses the boolean form, and every other value
     * uses count 0.
     */
    public CookiePolicy(int variant) {
        this.variant = variant;
        switch (variant) {
            case 23:
                new RuleSet((String[]) null, 2);
                return;
            case 24:
                new RuleSet(null, false);
                return;
            default:
                new RuleSet((String[]) null, 0);
                return;
        }
    }

    /**
     * Sets variant 21, whose toString is "best-match", and builds one RuleChain and two RuleSets
     * from fixed lists of rule handlers.
     */
    public CookiePolicy(String[] arr, boolean flag) {
        this.variant = 21;
        new RuleChain(new Describable[]{new CookiePolicy(27, false), new ProfileInstallCallback(20, false), new ProfileInstallCallback(25, false), new CookiePolicy(26, false), new RuleEntry(2), new RuleEntry(3), new RuleEntry(0), new ProfileInstallCallback(24, false), new CookiePolicy(25, false)}, 1);
        new RuleSet(new Describable[]{new RuleEntry(5), new ProfileInstallCallback(20, false), new ProfileInstallCallback(23, false), new RuleEntry(2), new RuleEntry(3), new RuleEntry(0)}, 1);
        // A null arr yields a single default date pattern; otherwise arr is cloned, so later
        // changes to the caller's array do not reach the entry.
        new RuleSet(new Describable[]{new CookiePolicy(20, false), new ProfileInstallCallback(20, false), new RuleEntry(3), new RuleEntry(0), new RuleEntry(arr == null ? new String[]{"EEE, dd-MMM-yy HH:mm:ss z"} : (String[]) arr.clone())}, 2);
    }

    /**
     * Sets variant 19 and hands the registry to Args.notNull under the label "Scheme registry".
     */
    public CookiePolicy(Helpers registry) {
        this.variant = 19;
        Args.notNull(registry, "Scheme registry");
    }

    // Binary search over newline-separated rules, matching the labels joined with '.' from labelIndex on.
    public static final String binarySearchRule(byte[] rules, byte[][] labels, int labelIndex) {
        byte[] suffixBytes = PublicSuffixDatabase.e_2;
        // low and high are byte offsets into rules, not line numbers; the search range is [low,
        // high).
        int high = rules.length;
        int low = 0;
        while (low < high) {
            // mid lands anywhere within a line, so it steps back to the preceding newline (byte
            // 10), or to -1 for the first line, and the line starts one byte later. With rules
            // "com\nnet\norg\n", low 0 and high 12, mid 6 backs up to 3, so the line starts at 4.
            int mid = (low + high) / 2;
            while (mid > -1 && rules[mid] != ((byte) 10)) {
                mid--;
            }
            int lineStart = mid + 1;
            int offset = 1;
            // The forward scan assumes each line, the last included, ends in byte 10 and holds at
            // least one byte. In the example the scan stops at 7, so the line is "net" with length
            // 3.
            while (rules[lineStart + offset] != ((byte) 10)) {
                offset++;
            }
            int lineEnd = offset + lineStart;
            int lineLength = lineEnd - lineStart;
            // The walk keeps the current label, a byte index into that label, a byte index into
            // the line, and a flag asking for a '.' between labels.
            int currentLabel = labelIndex;
            boolean expectDot = false;
            int labelByte = 0;
            int lineByte = 0;
            int compare;
            while (true) {
                int expected;
                // Between two labels a '.' (46) is compared with the line instead of a label byte.
                if (expectDot) {
                    expected = 46;
                    expectDot = false;
                } else {
                    byte labelValue = labels[currentLabel][labelByte];
                    byte[] labelTable = Tables.bytes;
                    expected = labelValue & 255;
                }
                byte lineValue = rules[lineStart + lineByte];
                byte[] lineTable = Tables.bytes;
                // Both bytes are masked with 255, so bytes above 127 compare as unsigned and the
                // order follows the raw UTF-8 bytes.
                compare = expected - (lineValue & 255);
                if (compare != 0) {
                    break;
                }
                lineByte++;
                labelByte++;
                // The walk stops when the line is used up, when the last label runs out, or at the
                // first differing byte.
                if (lineByte == lineLength) {
                    break;
                }
                if (labels[currentLabel].length != labelByte) {
                    continue;
                }
                if (currentLabel == labels.length - 1) {
                    break;
                }
                currentLabel++;
                expectDot = true;
                // Set to -1 so that the increment after the dot comparison leaves it at 0 for the
                // new label's first byte.
                labelByte = -1;
            }
            // A positive difference means the labels sort after this line, so the search moves to
            // the start of the next line.
            if (compare >= 0) {
                if (compare > 0) {
                    low = lineEnd + 1;
                    continue;
                }
                // On an equal prefix, the bytes left in the line are weighed against the bytes
                // left across all labels, dots not counted. More label bytes search higher, fewer
                // search lower, and equal counts match. Labels ["net"] against "net" leave 0 and
                // 0, so "net" is returned.
                int lineRemaining = lineLength - lineByte;
                int labelRemaining = labels[currentLabel].length - labelByte;
                int labelCount = labels.length;
                for (int i = currentLabel + 1; i < labelCount; i++) {
                    labelRemaining += labels[i].length;
                }
                if (labelRemaining >= lineRemaining) {
                    if (labelRemaining <= lineRemaining) {
                        Charset charset = StandardCharsets.UTF_8;
                        return new String(rules, lineStart, lineLength, charset);
                    }
                    low = lineEnd + 1;
                    continue;
                }
            }
            // Moves high to the newline before the line; at -1 the loop ends.
            high = mid;
        }
        // Null means no line matched.
        return null;
    }

    // Deletes text around the cursor, widening the range to cover whole emoji spans.
    public static boolean deleteSurroundingText(BatchEditor batchEditor, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        // A null editable or a negative length returns false without any change.
        if (editable != null && beforeLength >= 0 && afterLength >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // Only a collapsed cursor is handled; a selection range falls through to false.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                int end;
                // In code point mode a surrogate pair counts as one unit; otherwise each char
                // counts and the range is only clamped to the text.
                if (inCodePoints) {
                    int remainingBefore = Math.max(beforeLength, 0);
                    int length = editable.length();
                    findStart:
                    {
                        // Walks backward: a plain char counts once; a low surrogate must be
                        // preceded by a high one, and the pair counts once. Text "a😀" with the
                        // cursor at 3 and beforeLength 1 ends with the start at 1.
                        if (selectionStart >= 0 && length >= selectionStart && remainingBefore >= 0) {
                            invalidStart:
                            while (true) {
                                boolean waitingHighSurrogate = false;
                                while (true) {
                                    if (remainingBefore == 0) {
                                        break findStart;
                                    }
                                    if (--selectionStart < 0) {
                                        // Reaching the text start clamps to 0 unless a pair is
                                        // still open, which makes the range invalid.
                                        if (waitingHighSurrogate) {
                                            break invalidStart;
                                        }
                                        selectionStart = 0;
                                        break findStart;
                                    }
                                    char current = editable.charAt(selectionStart);
                                    if (waitingHighSurrogate) {
                                        // A low surrogate not preceded by a high one, or a lone
                                        // high surrogate, marks the start as invalid.
                                        if (!Character.isHighSurrogate(current)) {
                                            break invalidStart;
                                        }
                                        remainingBefore--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(current)) {
                                        remainingBefore--;
                                        continue;
                                    }
                                    if (Character.isHighSurrogate(current)) {
                                        break invalidStart;
                                    }
                                    waitingHighSurrogate = true;
                                }
                            }
                        }
                        selectionStart = -1;
                    }
                    int remainingAfter = Math.max(afterLength, 0);
                    end = editable.length();
                    findEnd:
                    {
                        // Mirrors the backward walk: a high surrogate must be followed by a low
                        // one. Reaching the text end keeps end at the text length unless a pair is
                        // still open.
                        if (selectionEnd >= 0 && end >= selectionEnd && remainingAfter >= 0) {
                            invalidEnd:
                            while (true) {
                                boolean waitingLowSurrogate = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        end = selectionEnd;
                                        break findEnd;
                                    }
                                    if (selectionEnd >= end) {
                                        if (waitingLowSurrogate) {
                                            break invalidEnd;
                                        }
                                        break findEnd;
                                    }
                                    char current = editable.charAt(selectionEnd);
                                    if (waitingLowSurrogate) {
                                        if (!Character.isLowSurrogate(current)) {
                                            break invalidEnd;
                                        }
                                        remainingAfter--;
                                        selectionEnd++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(current)) {
                                        remainingAfter--;
                                        selectionEnd++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(current)) {
                                        break invalidEnd;
                                    }
                                    selectionEnd++;
                                    waitingLowSurrogate = true;
                                }
                            }
                        }
                        end = -1;
                    }
                    // Any malformed pair aborts with false before anything is deleted.
                    if (selectionStart == -1 || end == -1) {
                        return false;
                    }
                } else {
                    // With cursor 2 and beforeLength 5, the start clamps to 0.
                    selectionStart = Math.max(selectionStart - beforeLength, 0);
                    end = Math.min(selectionEnd + afterLength, editable.length());
                }
                // Without at least one EmojiSpan in the range, nothing is deleted and false is
                // returned.
                EmojiSpan[] emojiSpans = editable.getSpans(selectionStart, end, EmojiSpan.class);
                if (emojiSpans != null && emojiSpans.length > 0) {
                    for (EmojiSpan emojiSpan : emojiSpans) {
                        int spanStart = editable.getSpanStart(emojiSpan);
                        int spanEnd = editable.getSpanEnd(emojiSpan);
                        // Widens the range to the union of every span found: range 3 to 4 with a
                        // span from 2 to 4 becomes 2 to 4.
                        selectionStart = Math.min(spanStart, selectionStart);
                        end = Math.max(spanEnd, end);
                    }
                    int deleteStart = Math.max(selectionStart, 0);
                    int deleteEnd = Math.min(end, editable.length());
                    // The deletion runs between beginBatchEdit and endBatchEdit on the given
                    // editor.
                    batchEditor.beginBatchEdit();
                    editable.delete(deleteStart, deleteEnd);
                    batchEditor.endBatchEdit();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public ChildEntry resolveChild(QueryIndex index, ChildEntry oldChild, boolean isContentModification) {
        return null;
    }

    @Override
    public String getAttributeName() {
        switch (this.variant) {
            case 20:
                return "domain";
            case 21:
            case 22:
            case 23:
            case 24:
            default:
                return "version";
            case 25:
                return "discard";
            case 26:
                return "port";
        }
    }

    @Override
    public void putValue(int key, Serializable value) {
    }

    /**
     * The cast throws on a non-GameView argument and getClass throws on null; any other argument
     * yields true.
     */
    @Override
    public boolean isFinished(Object any) {
        ((GameView) any).getClass();
        return true;
    }

    /**
     * Named components are rebuilt with the same fields but a ComponentFactory built from the name
     * and the original component; unnamed ones pass through unchanged. The list keeps the
     * registrar's order.
     */
    public List wrapComponents(ComponentRegistrar componentRegistrar) {
        ArrayList wrapped = new ArrayList();
        for (Component component : (List<Component>) componentRegistrar.getComponents()) {
            String name = component.name;
            if (name != null) {
                ComponentFactory componentFactory = new ComponentFactory(3, name, component);
                component = new Component(name, component.provides, component.dependencies, component.priority, component.type, componentFactory, component.publishedTypes);
            }
            wrapped.add(component);
        }
        return wrapped;
    }

    @Override
    public void reset() {
    }

    @Override
    public String toString() {
        switch (this.variant) {
            case 21:
                return "best-match";
            default:
                return super.toString();
        }
    }
}
