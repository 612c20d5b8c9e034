/*
 * Text drawing and label factories for game menus. drawAnimatedText lays out a string with
 * buildLayout, grows it over 600 ms at a point chosen by the caller's mapper, keeps it on screen
 * and paints a blurred wavy backdrop behind it. buildLayout cuts the text size by 10% per try
 * until the layout fits the given height share. The create methods build ButtonWidget or
 * TimedTextDrawable instances, and an int mask lets set bits replace arguments with default
 * values. spawnRemovable swaps a control for a smaller copy, or drops it, and queues a follow-up
 * action.
 */
package app.hint;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.game.ApplyRuleAction;
import app.game.MainGameActivityHelper;
import app.render.JointRenderer;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import java.util.Collection;
import java.util.NoSuchElementException;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

public abstract class TextEffects {
    /**
     * Start time of the text colour fade in buildLayout; text alpha reaches 255 at 500 ms after
     * it.
     */
    public static long startTime;
    /**
     * Base colour for layout text, faded in by buildLayout.
     */
    public static final int outlineColor;

    static {
        Paint p = GraphicsUtils.sharedPaint;
        outlineColor = Color.rgb(58, 58, 0);
    }

    /**
     * j is the start time of the grow and fade, f and f2 are the width share of zoom and the
     * height share of baseHeight given to buildLayout, and f3 caps the backdrop alpha as a
     * fraction of 255. The mapper turns the layout's width and height into the anchor point.
     */
    public static final void drawAnimatedText(String str, Paint.Align align, LevelSession levelSession, Canvas canvas, long j, float f, float f2, float f3, Function2 floatPairMapper) {
        StaticLayout staticLayoutBuildLayout = buildLayout(str, levelSession, f, f2, align, 1.0f);
        VPos vPos = (VPos) floatPairMapper.invoke(Float.valueOf(staticLayoutBuildLayout.getWidth()), Float.valueOf(staticLayoutBuildLayout.getHeight()));
        // The widest line sets the text width; a layout with zero lines would make this throw
        // NoSuchElementException.
        IntIterator it = (IntIterator) RangesKt.until(0, staticLayoutBuildLayout.getLineCount()).iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException();
        }
        int iA = it.nextInt();
        float lineWidth = staticLayoutBuildLayout.getLineWidth(iA);
        while (it.hasNext()) {
            iA = it.nextInt();
            lineWidth = Math.max(lineWidth, staticLayoutBuildLayout.getLineWidth(iA));
        }
        // The backdrop width is the widest line plus 5% of zoom as padding.
        float f4 = (0.05f * levelSession.zoom) + lineWidth;
        canvas.save();
        float f5;
        // The scale grows from 0.01 to 1 over 600 ms, so 300 ms gives 0.5; the 0.01 floor keeps
        // the later division by the scale finite.
        float fCurrentTimeMillis = (System.currentTimeMillis() - j) / 600.0f;
        if (fCurrentTimeMillis > 1.0f) {
            fCurrentTimeMillis = 1.0f;
        }
        if (fCurrentTimeMillis < 0.01f) {
            fCurrentTimeMillis = 0.01f;
        }
        canvas.translate(vPos.x, vPos.y);
        canvas.scale(fCurrentTimeMillis, fCurrentTimeMillis);
        // A text that would run past an edge of the screen moves in, so that it reads whole: it
        // starts at its anchor, is centred on it or ends at it, as the alignment says.
        float textStart = align == Paint.Align.LEFT ? 0.0f : align == Paint.Align.CENTER ? -lineWidth / 2 : -lineWidth;
        float margin = 0.02f * levelSession.zoom;
        // The offsets are divided by the scale because this translate comes after canvas.scale.
        // For example, take zoom 1000, margin 20, left align, line width 400, anchor x 700 and
        // scale 1. The left term is max(0, -680) = 0 and the right term is min(0, 280 - 0 - 400) =
        // -120, so the text shifts 120 left and ends at 980.
        canvas.translate(Math.max(0.0f, (margin - vPos.x) / fCurrentTimeMillis - textStart)
                + Math.min(0.0f, (levelSession.zoom - margin - vPos.x) / fCurrentTimeMillis - textStart - lineWidth), 0.0f);
        // f5 is where the layout box starts relative to the anchor for the chosen alignment.
        switch (align) {
            case CENTER:
                f5 = -staticLayoutBuildLayout.getWidth() / 2.0f;
                break;
            case LEFT:
                f5 = 0.0f;
                break;
            case RIGHT:
                f5 = -(float) staticLayoutBuildLayout.getWidth();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // This centres the padded width f4 on the layout box, which runs from f5 to f5 plus the
        // layout width.
        float width = ((staticLayoutBuildLayout.getWidth() - f4) / 2) + f5;
        // f6 raises the backdrop top above the text by baseHeight/60.
        float f6 = (-levelSession.baseHeight) / 60;
        float height = staticLayoutBuildLayout.getHeight();
        Path pathWavyRectPath = MenuUtils.wavyRectPath(GraphicsUtils.toRectF(width, f6, f4, height + (levelSession.baseHeight / 30)), j);
        Paint p = GraphicsUtils.sharedPaint;
        p.reset();
        p.setTextAlign(Paint.Align.LEFT);
        // Backdrop alpha rises by 255 per second from j and is capped at f3*255; an f3 of 0.5 caps
        // it at 127, reached after about 500 ms.
        long jCurrentTimeMillis = (System.currentTimeMillis() - j) * 255 / (1 * 1000L);
        float f7 = 255;
        long j2 = (long) (f3 * f7);
        p.setAlpha((int) (jCurrentTimeMillis > j2 ? j2 : jCurrentTimeMillis));
        p.setShader(MenuUtils.createGradient(levelSession, MenuUtils.glowColor, GraphicsUtils.withAlpha(GraphicsUtils.WHITE, 255), -j, 8));
        p.setMaskFilter(new BlurMaskFilter(0.02f * levelSession.zoom, BlurMaskFilter.Blur.NORMAL));
        // Only on devices that JointRenderer reports as legacy are the corners of the wavy path
        // also rounded.
        if (JointRenderer.isLegacyDevice()) {
            p.setPathEffect(new CornerPathEffect(0.02f * levelSession.zoom));
        }
        canvas.drawPath(pathWavyRectPath, p);
        staticLayoutBuildLayout.draw(canvas);
        // Restoring undoes the translates and the scale, so later drawing on this canvas is not
        // shifted.
        canvas.restore();
    }

    /**
     * The layout width is f of zoom. The text size is 2.5% of zoom divided by
     * MenuUtils.computeScale, times f3 and the host scale. When the layout is taller than f2 of
     * baseHeight, it is rebuilt with f3 times 0.9, so the factors run 1, 0.9, 0.81 and so on until
     * it fits.
     */
    public static final StaticLayout buildLayout(String str, LevelSession levelSession, float f, float f2, Paint.Align align, float f3) {
        int length = str.length();
        Paint p = GraphicsUtils.sharedPaint;
        p.reset();
        p.setTextAlign(Paint.Align.LEFT);
        // The align passed in replaces the LEFT set just above, while the StaticLayout itself uses
        // ALIGN_NORMAL.
        p.setTextAlign(align);
        Object lazyFlag = MenuUtils.lazyFlag;
        long jCurrentTimeMillis = System.currentTimeMillis() - startTime;
        // Text alpha fades in over 500 ms from startTime; at 250 ms it is 250*255/500 = 127.
        p.setColor(GraphicsUtils.withAlpha(outlineColor, (int) Math.min(255L, jCurrentTimeMillis * 255 / 500)));
        p.setTextSize(((0.025f * levelSession.zoom) / MenuUtils.computeScale(levelSession)) * f3 * levelSession.host.scale);
        MainGameActivityHelper host = levelSession.host;
        Typeface typeface = host.typeface;
        p.setTypeface(typeface);
        p.setAntiAlias(true);
        StaticLayout staticLayout = new StaticLayout(str, 0, length, new TextPaint(p), (int) (levelSession.zoom * f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return staticLayout.getHeight() > levelSession.baseHeight * f2 ? buildLayout(str, levelSession, f, f2, align, f3 * 0.9f) : staticLayout;
    }

    /**
     * The text is resource i formatted through GameUtils; animSpec2 gives the first size and
     * animSpec the second.
     */
    public static final ButtonWidget createCenteredLabel(LevelSession levelSession, int i, AnimSpec animSpec, AnimSpec animSpec2, SizeHolder sizeHolder, float f) {
        return new ButtonWidget(levelSession, GameUtils.getFormattedString(i), animSpec2.size, animSpec.size, sizeHolder.value, 0, f, null, 864);
    }

    public static final ButtonWidget createLabel(LevelSession levelSession, String str, AnimSpec animSpec, SizeHolder sizeHolder) {
        return new ButtonWidget(levelSession, str, animSpec.size, 0.5f, sizeHolder.value, 0, 0.0f, null, 992);
    }

    public static final ButtonWidget createLabelPair(LevelSession levelSession, String str, AnimSpec animSpec, AnimSpec animSpec2, SizeHolder sizeHolder) {
        return new ButtonWidget(levelSession, str, animSpec2.size, animSpec.size, sizeHolder.value, 0, 0.0f, null, 992);
    }

    public static ButtonWidget createButton(LevelSession levelSession, int i, float f, float f2, int i2) {
        // Each set bit in i2 puts a default in place of an argument: bit 2 gives 0.5 instead of
        // 0.8, bit 4 gives 0.5 instead of f, and bit 16 gives 1.0 instead of 0.6. An i2 of 6 gives
        // 0.5, 0.5 and 0.6.
        float f3 = (i2 & 2) != 0 ? 0.5f : 0.8f;
        float f4 = (i2 & 4) != 0 ? 0.5f : f;
        float f5 = (i2 & 16) != 0 ? 1.0f : 0.6f;
        return new ButtonWidget(levelSession, GameUtils.getFormattedString(i), f4, f3, f2, 0, f5, null, 864);
    }

    /**
     * Only bit 4 of i2 has an effect here: it replaces animSpec with size 0.5. The first AnimSpec
     * passed on is always 0.5.
     */
    public static ButtonWidget createButtonAt(LevelSession levelSession, int i, SizeHolder sizeHolder, AnimSpec animSpec, int i2) {
        AnimSpec animSpec2 = (i2 & 4) != 0 ? MenuUtils.createSize(0.5d) : animSpec;
        return createCenteredLabel(levelSession, i, MenuUtils.createSize(0.5d), animSpec2, sizeHolder, 1.0f);
    }

    /**
     * Bits 2 and 4 default each AnimSpec to size 0.5, and bit 8 defaults the spacing to 0.083.
     */
    public static ButtonWidget createButtonWithDefaults(LevelSession levelSession, int i, AnimSpec animSpec, AnimSpec animSpec2, SizeHolder sizeHolder, int i2) {
        if ((i2 & 2) != 0) {
            animSpec = MenuUtils.createSize(0.5d);
        }
        if ((i2 & 4) != 0) {
            animSpec2 = MenuUtils.createSize(0.5d);
        }
        if ((i2 & 8) != 0) {
            Object lazyFlag = MenuUtils.lazyFlag;
            sizeHolder = new SizeHolder(0.083f);
        }
        return createCenteredLabel(levelSession, i, animSpec, animSpec2, sizeHolder, 1.0f);
    }

    public static ButtonWidget createTitle(LevelSession levelSession, String str) {
        return new ButtonWidget(levelSession, str, MenuUtils.createSize(0.5d).size, 0.5f, 0.083f, 0, 0.0f, null, 992);
    }

    /**
     * Bits 4, 8 and 16 default f to 0.5, f2 to 0.083 and the last value to 1.0 instead of 0.7.
     */
    public static ButtonWidget createSubtitle(LevelSession levelSession, String str, float f, float f2, int i) {
        float f3 = (i & 4) != 0 ? 0.5f : f;
        float f4 = (i & 8) != 0 ? 0.083f : f2;
        float f5 = (i & 16) != 0 ? 1.0f : 0.7f;
        return new ButtonWidget(levelSession, str, f3, 0.5f, f4, 0, f5, null, 864);
    }

    /**
     * Bit 4 defaults the spacing to 0.333 and bit 8 defaults f to 0.6; the text is the plain
     * string for i, not the formatted one.
     */
    public static TimedTextDrawable createPanel(LevelSession levelSession, int i, AnimSpec animSpec, SizeHolder sizeHolder, float f, int i2) {
        if ((i2 & 4) != 0) {
            sizeHolder = MenuUtils.createSpacing(0.333d);
        }
        if ((i2 & 8) != 0) {
            f = 0.6f;
        }
        return new TimedTextDrawable(levelSession, GameUtils.getString(i), animSpec, sizeHolder.value, f, MenuUtils.createSize(0.5d), 1.0f);
    }

    public static TimedTextDrawable createPanelWithX(LevelSession levelSession, String str, AnimSpec animSpec, SizeHolder sizeHolder, AnimSpec animSpec2, int i) {
        if ((i & 4) != 0) {
            sizeHolder = MenuUtils.createSpacing(0.333d);
        }
        AnimSpec animSpecCreateSize = animSpec2;
        // Here bit 8 picks 0.6 over a fixed 0.15, and bit 32 replaces animSpec2 with size 0.5.
        float f = (i & 8) != 0 ? 0.6f : 0.15f;
        if ((i & 32) != 0) {
            animSpecCreateSize = MenuUtils.createSize(0.5d);
        }
        return new TimedTextDrawable(levelSession, str, animSpec, sizeHolder.value, f, animSpecCreateSize, 1.0f);
    }

    /**
     * Does nothing unless the control is in uiControls. The control is removed, and if 0.8 of its
     * scale stays above 0.01, the smaller copy is added and ApplyRuleAction is queued after 30 ms.
     * A scale of 0.02 becomes 0.016 and is kept, while 0.012 becomes 0.0096 and is dropped.
     */
    public static final void spawnRemovable(LevelSession levelSession, ButtonWidget buttonWidget) {
        if (levelSession.uiControls.contains(buttonWidget)) {
            levelSession.uiControls = CollectionsKt.minus((Iterable) levelSession.uiControls, buttonWidget);
            ButtonWidget buttonWidgetA = ButtonWidget.copyWith(buttonWidget, 0.0f, buttonWidget.scale * 0.8f, 943);
            if (buttonWidgetA.scale > 0.01f) {
                levelSession.uiControls = CollectionsKt.plus((Collection) levelSession.uiControls, buttonWidgetA);
                levelSession.postDelayed(30L, new ApplyRuleAction(levelSession, buttonWidgetA, 3));
            }
        }
    }
}
