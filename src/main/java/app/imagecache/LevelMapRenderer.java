/*
 * Renders one frame of the level selection map from the state held in a LevelList and its
 * LevelSession context. drawLevelMap is the entry point and runs in this order: ease the scroll
 * position, paint the backdrop, draw each on-screen level cell with its markers, draw the header
 * badge, draw the overlay items, then drive the open-level zoom. The open-level zoom commits the
 * chosen level once 700 ms have passed. Every size comes from getUnitWidth and getUnitHeight,
 * which are one fifth of the context's zoom and baseHeight. Besides drawing, a frame writes back
 * to LevelList: scrollYPos, backgroundBitmap, each cell's decoded memoryBitmap, and, when a level
 * opens, selectedIndex and levelState. GraphicsUtils.sharedPaint is shared, so every use here
 * begins with reset() to clear whatever an earlier draw left on it.
 */
package app.imagecache;

import com.solderio.R;
import app.game.ColorPalette;
import app.game.DebugActionTask;
import app.game.LevelHelper;
import app.game.MainGameActivityHelper;
import app.game.RankManager;
import app.game.StatsFormatter;
import app.game.SummaryEntry;
import app.hint.AnimatedItem;
import app.hint.Decoration;
import app.render.BoardRenderer;
import app.render.NailDrawer;
import app.util.SupportUtils;

import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.WallBitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

/**
 * Draws the level map canvas: the gradient or brick-wall backdrop, the level cells with their
 * overlays and markers, the header badge, the overlay items and the opening animation of a
 * chosen level.
 */
public abstract class LevelMapRenderer {

    /**
     * Evaluated once, on first access through isCompactLayout. When true, the backdrop becomes the
     * tiled brick texture under a dark gradient and the locked-label color is fixed; when false, a
     * plain vertical gradient is used.
     */
    public static final Lazy compactLayoutFlag = LazyKt.lazy(new DebugActionTask(14));

    /**
     * Draws the scrolling level map, every visible level cell and the overlays.
     */
    public static final void drawLevelMap(LevelList levelList, Canvas canvas, float alpha) {
        // Nothing is drawn and no scroll state changes until the height is positive, because every
        // position and size below is a fraction of baseHeight.
        if (levelList.context.baseHeight <= 0.0f) {
            return;
        }
        // Move the drawn scroll position towards the target by at most 25 per frame.
        float scrollYPos = levelList.scrollYPos;
        // Worked example: with scrollYPos 200 and levelsYPos 300, successive frames give 225, 250,
        // 275, 300. A gap of 10 closes in a single frame, and negative gaps are clamped the same
        // way at -25.
        float diffScroll = levelList.levelsYPos - scrollYPos;
        if (diffScroll >= 0.0f) {
            if (diffScroll > 25.0f) {
                diffScroll = 25.0f;
            }
        } else {
            if (diffScroll < -25.0f) {
                diffScroll = -25.0f;
            }
        }
        levelList.scrollYPos = scrollYPos + diffScroll;
        // The 0..1 alpha is scaled to a paint alpha by truncation, so 0.5 gives 127. The code
        // checks exact equality with 1.0 to enable the markers and the glow, and checks v below
        // 255 to route the badge through a layer.
        int v = (int) (255 * alpha);
        RectF rectF = new RectF(0.0f, 0.0f, levelList.context.zoom, levelList.context.baseHeight);
        Paint paint;
        if (isCompactLayout()) {
            MainGameActivityHelper host = levelList.context.host;
            WallBitmap texture = levelList.brickSprite;
            float scroll = levelList.scrollYPos;
            Paint wallPaint = new Paint();
            Bitmap cached = levelList.backgroundBitmap;
            // The scaled texture is built once and kept in backgroundBitmap. Later frames reuse it
            // for as long as that field stays non-null, even if zoom or the texture scale changes.
            if (cached == null) {
                Bitmap createScaleTexture = texture.bitmap;
                cached = GraphicsUtils.createScaledTexture(createScaleTexture, texture.scale * host.gameStore.zoom);
            }
            levelList.backgroundBitmap = cached;
            BitmapShader translate = new BitmapShader(cached, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix localMatrix = GraphicsUtils.sharedMatrix;
            // sharedMatrix is a shared instance, so it is reset before the translation is set.
            localMatrix.reset();
            // Offsetting the repeating shader by baseHeight minus the scroll makes the bricks move
            // with the map. When scroll grows by 25, the pattern moves up 25 pixels, and because
            // the tiles repeat, only the offset modulo the tile size is visible.
            localMatrix.setTranslate(0.0f, host.gameStore.baseHeight - scroll);
            float scale = BoardRenderer.scale;
            // preScale applies BoardRenderer.scale before the translation, so tiles are resized
            // about the shader origin and then shifted. The exact 1.0 check skips an identity
            // scale.
            if (scale != 1.0f) {
                localMatrix.preScale(scale, scale);
            }
            translate.setLocalMatrix(localMatrix);
            wallPaint.setShader(translate);
            wallPaint.setAlpha(v);
            paint = wallPaint;
        } else {
            Paint gradientPaint = GraphicsUtils.sharedPaint;
            gradientPaint.reset();
            gradientPaint.setTextAlign(Paint.Align.LEFT);
            gradientPaint.setColor(Color.argb(v, 176, 196, 222));
            // The gradient runs from GraphicsUtils.BLACK at the top to the paint's own color at
            // the bottom, so it carries alpha v. The drawn rect covers exactly 0..baseHeight, so
            // the MIRROR mode never repeats.
            gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, levelList.context.baseHeight, GraphicsUtils.BLACK, gradientPaint.getColor(), Shader.TileMode.MIRROR));
            paint = gradientPaint;
        }
        canvas.drawRect(rectF, paint);
        // In compact layout a second gradient is laid over the bricks. It runs bottom to top, from
        // gray at alpha 60 to black at alpha 100, and the paint alpha v fades it along with the
        // map.
        if (isCompactLayout()) {
            RectF rectF2 = new RectF(0.0f, 0.0f, levelList.context.zoom, levelList.context.baseHeight);
            Paint gradientPaint2 = GraphicsUtils.sharedPaint;
            gradientPaint2.reset();
            gradientPaint2.setTextAlign(Paint.Align.LEFT);
            gradientPaint2.setAlpha(v);
            gradientPaint2.setShader(new LinearGradient(0.0f, levelList.context.baseHeight, 0.0f, 0.0f, GraphicsUtils.withAlpha(Color.rgb(100, 100, 100), 60), GraphicsUtils.withAlpha(GraphicsUtils.BLACK, 100), Shader.TileMode.MIRROR));
            canvas.drawRect(rectF2, gradientPaint2);
        }
        // Pulsing arrows near the bottom while the map is scrolled close to the top.
        if (((double) levelList.scrollYPos) < ((double) levelList.context.baseHeight) * 0.3d) {
            // Each arrow is two diagonals meeting at (x, f+m) plus a stem up to f-m, with x at 33%
            // and 67% of the width. With baseHeight 1000, f is 930, m is 30, the tips sit at 960
            // and the stems reach up to 900.
            float f = 0.93f * levelList.context.baseHeight;
            float m = levelList.context.baseHeight * 0.03f;
            Paint gradientPaint3 = GraphicsUtils.sharedPaint;
            gradientPaint3.reset();
            gradientPaint3.setTextAlign(Paint.Align.LEFT);
            gradientPaint3.setAntiAlias(true);
            gradientPaint3.setColor(-16776961);
            gradientPaint3.setStrokeWidth(levelList.context.zoom * 0.00375f);
            // The arrow alpha follows GraphicsUtils.triangleWave over the current time, scaled by
            // 250, so the arrows pulse rather than stay constant.
            gradientPaint3.setAlpha((int) (GraphicsUtils.triangleWave(2000, System.currentTimeMillis()) * 250));
            gradientPaint3.setMaskFilter(new BlurMaskFilter(0.003f * levelList.context.zoom, BlurMaskFilter.Blur.NORMAL));
            gradientPaint3.setStyle(Paint.Style.STROKE);
            canvas.drawLine(0.305f * levelList.context.zoom, f, levelList.context.zoom * 0.33f, f + m, gradientPaint3);
            canvas.drawLine(0.355f * levelList.context.zoom, f, levelList.context.zoom * 0.33f, f + m, gradientPaint3);
            canvas.drawLine(levelList.context.zoom * 0.33f, f, levelList.context.zoom * 0.33f, f - m, gradientPaint3);
            canvas.drawLine(0.645f * levelList.context.zoom, f, levelList.context.zoom * 0.67f, f + m, gradientPaint3);
            canvas.drawLine(0.695f * levelList.context.zoom, f, levelList.context.zoom * 0.67f, f + m, gradientPaint3);
            canvas.drawLine(levelList.context.zoom * 0.67f, f, levelList.context.zoom * 0.67f, f - m, gradientPaint3);
        }
        // The group totals are computed once per frame. Each locked cell's label then sums them up
        // to its own group with sumScoresUpTo.
        LinkedHashMap totalScoreMap = levelList.countLevelsByGroup();
        int index = 0;
        // index advances for every visible-list entry, including cells culled below, so
        // computeSlotX and computeSlotY always get the entry's list position.
        for (Object obj : levelList.getVisibleLevels()) {
            int nextIndex = index + 1;
            DiskImageCache composite = (DiskImageCache) obj;
            float posX = levelList.computeSlotX(index);
            float posY = levelList.computeSlotY(index) - levelList.scrollYPos;
            float height = levelList.context.baseHeight;
            // A cell is drawn only when its top lies between -20% of the screen height and the
            // bottom edge. With height 1000 that is posY from -200 to 1000, and since a cell is
            // also 20% tall, any cell partly on screen passes.
            if (posY <= height && (-height) * 0.2f <= posY) {
                // The encoded bytes are decoded lazily on the first frame the cell is visible. If
                // the bytes are null or decodeByteArray returns null, memoryBitmap stays null: the
                // loading dots are drawn and decoding is retried on the next frame.
                if (composite.memoryBitmap == null) {
                    byte[] bArr = composite.encodedBytes;
                    composite.memoryBitmap = bArr != null ? BitmapFactory.decodeByteArray(bArr, 0, bArr.length) : null;
                }
                // frameMargin is 5% of the unit width, which is 1% of zoom. It sets both the
                // glow's extent and its blur radius.
                float frameMargin = getUnitWidth(levelList) * 0.05f;
                Bitmap bitmap = composite.memoryBitmap;
                if (bitmap != null) {
                    // The green blurred glow behind the cell is drawn only at full alpha, only for
                    // cells flagged isFresh, and only when isExpired(timestamp, 1000L) holds.
                    if (composite.memoryBitmap != null && GraphicsUtils.isExpired(composite.timestamp, 1000L) && alpha == 1.0f && composite.isFresh) {
                        float r = getUnitWidth(levelList) + posX + frameMargin;
                        float b = getUnitHeight(levelList) + posY + frameMargin;
                        Paint glowPaint = GraphicsUtils.sharedPaint;
                        glowPaint.reset();
                        glowPaint.setTextAlign(Paint.Align.LEFT);
                        glowPaint.setMaskFilter(new BlurMaskFilter(frameMargin * 1.0f, BlurMaskFilter.Blur.NORMAL));
                        glowPaint.setColor(GraphicsUtils.GREEN);
                        canvas.drawRect(posX - frameMargin, posY - frameMargin, r, b, glowPaint);
                    }
                    // save and restore confine the reveal clip to the bitmap draw, so the frame,
                    // line and markers drawn afterwards are not clipped.
                    canvas.save();
                    // The image is revealed top-down during the first second after loading.
                    float revealProgress = ((float) (System.currentTimeMillis() - composite.timestamp)) / 1000L;
                    if (revealProgress > 1.0f) {
                        revealProgress = 1.0f;
                    }
                    float clipBottom = getUnitHeight(levelList) * revealProgress + posY;
                    canvas.clipRect(posX, posY, getUnitWidth(levelList) + posX, clipBottom);
                    Matrix localMatrix2 = new Matrix();
                    localMatrix2.setTranslate(posX, posY);
                    // The bitmap is scaled only when its size differs from the unit size. A
                    // 400-pixel-wide bitmap in a 200-wide unit gets a horizontal factor of 0.5,
                    // and each axis is scaled independently.
                    if (getUnitWidth(levelList) != bitmap.getWidth() || getUnitHeight(levelList) != bitmap.getHeight()) {
                        localMatrix2.preScale(getUnitWidth(levelList) / bitmap.getWidth(), getUnitHeight(levelList) / bitmap.getHeight());
                    }
                    Paint bitmapPaint = GraphicsUtils.sharedPaint;
                    bitmapPaint.reset();
                    bitmapPaint.setTextAlign(Paint.Align.LEFT);
                    bitmapPaint.setAlpha(v);
                    // isValid cells are drawn 30 darker; these same cells get the locked label and
                    // the lock icon below. Cells that are isFresh but not isValid are brightened
                    // by 20 and blurred with a fixed 20-pixel radius.
                    if (composite.isValid) {
                        bitmapPaint.setColorFilter(new ColorMatrixColorFilter(NailDrawer.brightnessMatrix(-30.0f)));
                    } else if (composite.isFresh) {
                        bitmapPaint.setColorFilter(new ColorMatrixColorFilter(NailDrawer.brightnessMatrix(20.0f)));
                        bitmapPaint.setMaskFilter(new BlurMaskFilter(20.0f, BlurMaskFilter.Blur.NORMAL));
                    }
                    canvas.drawBitmap(bitmap, localMatrix2, bitmapPaint);
                    canvas.restore();
                    float lineRight = getUnitWidth(levelList) + posX;
                    bitmapPaint.reset();
                    bitmapPaint.setTextAlign(Paint.Align.LEFT);
                    bitmapPaint.setAntiAlias(true);
                    bitmapPaint.setStrokeWidth(getUnitWidth(levelList) * 0.01f);
                    bitmapPaint.setColor(Color.rgb(100, 100, 100));
                    // The gray line marks the current reveal edge and comes to rest on the cell's
                    // bottom once the reveal completes.
                    canvas.drawLine(posX, clipBottom, lineRight, clipBottom, bitmapPaint);
                } else {
                    // Loading indicator: three dots, one lit at a time.
                    for (int i = 0; i < 3; i++) {
                        float cx = (i * 0.07f + 0.43f) * getUnitWidth(levelList) + posX;
                        float cy = getUnitHeight(levelList) * 0.9f + posY;
                        float radius = getUnitWidth(levelList) / 60;
                        Paint circlePaint = new Paint();
                        circlePaint.setAntiAlias(true);
                        circlePaint.setStyle(Paint.Style.FILL);
                        if ((int) ((System.currentTimeMillis() / 300) % 3) == i) {
                            circlePaint.setColor(GraphicsUtils.GREEN);
                        } else {
                            circlePaint.setColor(GraphicsUtils.withAlpha(GraphicsUtils.RED, 100));
                        }
                        canvas.drawCircle(cx, cy, radius, circlePaint);
                    }
                }
                // The overlay frame reaches 8% of the unit width and 9% of the unit height beyond
                // each side. For a 200x300 unit it is 232x354, starting at (posX-16, posY-27).
                // textLeft and levelTop are reused below to place the label and the points
                // caption.
                float buttonExtra = getUnitWidth(levelList) * 0.08f;
                float textExtra = getUnitHeight(levelList) * 0.09f;
                Bitmap levelImageBitmap28 = levelList.overlayBitmap;
                Matrix localMatrix3 = new Matrix();
                float textLeft = posX - buttonExtra;
                float levelTop = posY - textExtra;
                localMatrix3.setTranslate(textLeft, levelTop);
                GraphicsUtils.scaleToSize(localMatrix3, levelList.overlayBitmap, buttonExtra * 2 + getUnitWidth(levelList), textExtra * 2 + getUnitHeight(levelList));
                Paint levelImagePaint = new Paint();
                Integer selectedIndex = levelList.selectedIndex;
                // The selected cell is the one whose maxAge equals selectedIndex; its frame is
                // brightened by 50. The selection is cleared when the level open completes.
                if (selectedIndex != null && composite.maxAge == selectedIndex.intValue()) {
                    levelImagePaint.setColorFilter(new ColorMatrixColorFilter(NailDrawer.brightnessMatrix(50.0f)));
                }
                levelImagePaint.setAlpha(v);
                canvas.drawBitmap(levelImageBitmap28, localMatrix3, levelImagePaint);
                // Labels, bubbles, icons and test-mode details are drawn only at full alpha, after
                // the bitmap has loaded and isExpired(timestamp, 1000L) holds. During a fade none
                // of them appear.
                if (alpha == 1.0f && composite.memoryBitmap != null && GraphicsUtils.isExpired(composite.timestamp, 1000L)) {
                    int q = composite.source.getGroupIdx();
                    if (composite.isValid) {
                        // The locked-label font is a sixteenth of the unit width times the host
                        // scale. It grows 1.6x while isElapsedWithin(500, lastUpdate) holds, and
                        // that same lastUpdate controls the lock icon size below.
                        float fontSize = (getUnitWidth(levelList) / 16) * levelList.context.host.scale;
                        if (GraphicsUtils.isElapsedWithin(500, levelList.lastUpdate)) {
                            fontSize = 1.6f * fontSize;
                        }
                        float newOffsetY = getUnitHeight(levelList) + posY + fontSize + getUnitWidth(levelList) * 0.07f;
                        // Text fades from light red towards full red near the bottom of the screen.
                        float bottomRatio = newOffsetY / levelList.context.baseHeight - 0.7f;
                        if (bottomRatio < 0.0f) {
                            bottomRatio = 0.0f;
                        }
                        int textGray = (int) (200.0f - bottomRatio * 1500);
                        if (textGray > 255) {
                            textGray = 255;
                        }
                        if (textGray < 0) {
                            textGray = 0;
                        }
                        String tag1 = GameUtils.getString(R.string.locked_level_prefix) + ": " + LevelList.sumScoresUpTo(q, totalScoreMap);
                        Paint textPaint = new Paint();
                        if (isCompactLayout()) {
                            textGray = 210;
                        }
                        textPaint.setColor(Color.rgb(255, textGray, textGray));
                        textPaint.setTextSize(fontSize);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        textPaint.setAntiAlias(true);
                        canvas.drawText(tag1, textLeft, newOffsetY, textPaint);
                    }
                    // The points bubble always appears in testMode. Otherwise it appears only for
                    // cells that are not isValid and are either not isFresh, or isFresh with a
                    // one-scale source and a positive reward. computeReward runs again for the
                    // text.
                    if (levelList.context.host.testMode || (!composite.isValid && (!composite.isFresh || (SupportUtils.isOneScale(composite.source) && levelList.computeReward(composite) > 0)))) {
                        Paint scorePaint = new Paint();
                        scorePaint.setAntiAlias(true);
                        scorePaint.setColor(Color.rgb(238, 232, 170));
                        scorePaint.setStrokeWidth(1.0f);
                        scorePaint.setTextSize((getUnitWidth(levelList) / 10) * levelList.context.host.scale);
                        String levelPoints = String.valueOf(levelList.computeReward(composite));
                        Rect textBounds = GraphicsUtils.measureText(scorePaint, levelPoints);
                        float offsetX27 = getUnitWidth(levelList) * 0.95f + posX;
                        RectF computeReward = new RectF(textBounds);
                        // The text bounds are centered at 95% of the unit width and placed so the
                        // text sits just above posY. The negative inset then grows the oval. For
                        // 30x20 bounds in a 200-wide unit, it widens by 12 each side and grows by
                        // about 6.7 each side vertically.
                        computeReward.offsetTo(offsetX27 - (computeReward.width() / 2.0f), posY - (textBounds.height() * 0.95f));
                        computeReward.inset(((-textBounds.width()) / 3.0f) - (getUnitWidth(levelList) * 0.01f), (-textBounds.height()) / 3.0f);
                        scorePaint.setStyle(Paint.Style.FILL);
                        canvas.drawOval(computeReward, scorePaint);
                        // The oval is drawn twice: a filled pass in the bubble color, then a
                        // 3-pixel stroke outline in the second color over it.
                        scorePaint.setStyle(Paint.Style.STROKE);
                        scorePaint.setColor(-16776961);
                        scorePaint.setStrokeWidth(3.0f);
                        canvas.drawOval(computeReward, scorePaint);
                        Typeface typeface = levelList.context.host.typeface;
                        scorePaint.setTypeface(typeface);
                        scorePaint.setStrokeWidth(1.0f);
                        scorePaint.setTextAlign(Paint.Align.CENTER);
                        scorePaint.setStyle(Paint.Style.FILL);
                        canvas.drawText(levelPoints, offsetX27, posY, scorePaint);
                        float topOffsetX = (offsetX27 - (textBounds.width() * 0.65f)) - (scorePaint.getTextSize() * 0.41f);
                        float topOffsetY = levelTop - (getUnitWidth(levelList) / 50);
                        scorePaint.setTextSize((getUnitWidth(levelList) / 18) * levelList.context.host.scale);
                        scorePaint.setColor(Color.rgb(124, 252, 0));
                        scorePaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(GameUtils.getString(R.string.points_label), topOffsetX, topOffsetY, scorePaint);
                    }
                    Number medalInfo26 = composite.version;
                    int medalValue = medalInfo26 != null ? medalInfo26.intValue() : 0;
                    // A version of 1 to 3 picks the medal icon; a null version counts as 0 and
                    // falls through. The else-if chain draws at most one icon, in this priority:
                    // medal, then fresh rank icon, then lock, then one-scale target.
                    if (medalInfo26 != null && 1 <= medalValue && medalValue < 4) {
                        IconResource med17 = RankManager.medalFor(composite.version);
                        if (med17 != null) {
                            Bitmap medalBitmap = levelList.context.host.loadBitmap(med17, true);
                            drawScaledBitmap(medalBitmap, canvas, posX, levelList, posY, 0.3f);
                        }
                    } else if (composite.isFresh) {
                        Bitmap hintStartBitmap = levelList.context.host.loadBitmap(IconResource.RANK_ICON, true);
                        drawScaledBitmap(hintStartBitmap, canvas, posX, levelList, posY, 0.3f);
                    } else if (composite.isValid) {
                        Bitmap blockedBitmap = levelList.context.host.loadBitmap(IconResource.LOCK_ICON, true);
                        // The lock icon is drawn at 0.3 of the unit and shrinks to 0.2 once more
                        // than 500 ms have passed since lastUpdate.
                        drawScaledBitmap(blockedBitmap, canvas, posX, levelList, posY, System.currentTimeMillis() - levelList.lastUpdate > 500L ? 0.2f : 0.3f);
                    } else if (SupportUtils.isOneScale(composite.source)) {
                        Bitmap b38 = levelList.context.host.loadBitmap(IconResource.TARGET_ICON, true);
                        drawScaledBitmap(b38, canvas, posX, levelList, posY, 0.2f);
                    }
                    if (levelList.context.host.testMode) {
                        // The test-mode bar sits between 20% and 10% of the unit width left of the
                        // cell and is colored by group index modulo the palette size. It is half a
                        // unit tall for one-scale sources and a full unit otherwise.
                        float h = SupportUtils.isOneScale(composite.source) ? getUnitHeight(levelList) / 2 : getUnitHeight(levelList);
                        float groupBarWidth = posX - getUnitWidth(levelList) * 0.2f;
                        float groupBarRight = posX - getUnitWidth(levelList) * 0.1f;
                        Paint groupPaint = GraphicsUtils.sharedPaint;
                        groupPaint.reset();
                        groupPaint.setTextAlign(Paint.Align.LEFT);
                        ArrayList colorPalette = ColorPalette.palette;
                        Object objA = colorPalette.get(composite.source.getGroupIdx() % colorPalette.size());
                        groupPaint.setColor(((Number) objA).intValue());
                        canvas.drawRect(groupBarWidth, posY, groupBarRight, h + posY, groupPaint);
                        // This debug line is right-aligned to the cell's right edge, 1.19 unit
                        // heights down, which puts it just below the cell.
                        String dbgLeft = composite.maxAge + ": " + composite.key + ", gr" + composite.source.getGroupIdx() + ", sen" + levelList.computePenalty(composite);
                        float dbgX = getUnitWidth(levelList) + posX;
                        float dbgY = getUnitHeight(levelList) * 1.19f + posY;
                        Paint dbgPaint = new Paint();
                        dbgPaint.setTextAlign(Paint.Align.RIGHT);
                        dbgPaint.setTextSize((getUnitWidth(levelList) / 24) * levelList.context.host.scale);
                        dbgPaint.setColor(-16711936);
                        canvas.drawText(dbgLeft, dbgX, dbgY, dbgPaint);
                        Paint dbgPaint2 = GraphicsUtils.sharedPaint;
                        dbgPaint2.reset();
                        dbgPaint2.setTextAlign(Paint.Align.LEFT);
                        dbgPaint2.setTextAlign(Paint.Align.LEFT);
                        dbgPaint2.setTextSize(getUnitWidth(levelList) * 0.045f);
                        dbgPaint2.setColor(GraphicsUtils.GREEN);
                        // Statistics are looked up by level key. With no entry, only the bar and
                        // the debug line are drawn.
                        SummaryEntry summaryEntry22 = (SummaryEntry) app.game.GameUtils.localeCache.get(composite.key);
                        if (summaryEntry22 != null) {
                            int passTotal = CollectionsKt.sumOfInt(summaryEntry22.passes.values());
                            // Worked example: 3 fails and 9 passes give 300 / 12 = 25. When both
                            // sums are 0, the float division yields NaN, which casts to 0.
                            int failPercent = (int) (CollectionsKt.sumOfInt(summaryEntry22.fails.values()) * 100
                                    / ((float) passTotal + CollectionsKt.sumOfInt(summaryEntry22.fails.values())));
                            // The bracketed value uses integer arithmetic: a weighted average of
                            // 1200 at 25% gives 30000 / 1000 = 30.
                            String t0 = failPercent + "% (" + StatsFormatter.weightedAverage(summaryEntry22.scores) * failPercent / 1000 + ")";
                            canvas.drawText(t0, getUnitWidth(levelList) * 1.09f + posX, getUnitHeight(levelList) * 0.2f + posY, dbgPaint2);
                            String t = StatsFormatter.buildSummary(summaryEntry22.fails);
                            canvas.drawText(t, getUnitWidth(levelList) * 1.09f + posX, getUnitHeight(levelList) * 0.35f + posY, dbgPaint2);
                            String passSummary = StatsFormatter.buildSummary(summaryEntry22.passes);
                            canvas.drawText(passSummary, getUnitWidth(levelList) * 1.11f + posX, getUnitHeight(levelList) * 0.5f + posY, dbgPaint2);
                            // Keys of the score entries with a positive count, in map order.
                            LinkedHashMap<Object, Object> positiveScores = new LinkedHashMap<>();
                            for (Map.Entry<?, ?> scoreEntry : summaryEntry22.scores.entrySet()) {
                                if (((Number) scoreEntry.getValue()).intValue() > 0) {
                                    positiveScores.put(scoreEntry.getKey(), scoreEntry.getValue());
                                }
                            }
                            Integer firstKey = (Integer) CollectionsKt.firstOrNull(positiveScores.keySet());
                            LinkedHashMap<Object, Object> positiveScores2 = new LinkedHashMap<>();
                            for (Map.Entry<?, ?> scoreEntry : summaryEntry22.scores.entrySet()) {
                                if (((Number) scoreEntry.getValue()).intValue() > 0) {
                                    positiveScores2.put(scoreEntry.getKey(), scoreEntry.getValue());
                                }
                            }
                            Integer lastKey = (Integer) CollectionsKt.lastOrNull(positiveScores2.keySet());
                            int average = StatsFormatter.weightedAverage(summaryEntry22.scores);
                            // The range is shown only when the weighted average is non-zero;
                            // otherwise an empty string is drawn.
                            String range = average != 0
                                    ? StatsFormatter.formatHours(Integer.valueOf(average)) + " (" + StatsFormatter.formatHours(firstKey) + " -> "
                                    + StatsFormatter.formatHours(lastKey) + ")" : "";
                            canvas.drawText(range, getUnitWidth(levelList) * 1.09f + posX, getUnitHeight(levelList) * 0.65f + posY, dbgPaint2);
                            // Gain and loss share the row at 80% of the unit height, gain at 1.09
                            // unit widths and loss at 1.2. Each shows as an empty string when
                            // null.
                            Number gain = summaryEntry22.gain;
                            String t1 = gain != null ? "+" + gain.intValue() : null;
                            if (t1 == null) {
                                t1 = "";
                            }
                            canvas.drawText(t1, getUnitWidth(levelList) * 1.09f + posX, getUnitHeight(levelList) * 0.8f + posY, dbgPaint2);
                            Number loss = summaryEntry22.loss;
                            String lose = loss != null ? "-" + loss.intValue() : null;
                            if (lose == null) {
                                lose = "";
                            }
                            canvas.drawText(lose, getUnitWidth(levelList) * 1.2f + posX, getUnitHeight(levelList) * 0.8f + posY, dbgPaint2);
                        }
                    }
                }
            }
            index = nextIndex;
        }
        // Below full alpha, the badge is drawn into an offscreen layer with alpha v, so its
        // overlapping shapes fade as one image. At full alpha the layer is skipped.
        if (v < 255) {
            canvas.saveLayerAlpha(null, v);
            drawHeaderBadge(canvas, levelList);
            canvas.restore();
        } else {
            drawHeaderBadge(canvas, levelList);
        }
        // An 80% black veil covers the whole map whenever HUD items or pending levels exist. It is
        // drawn before the three item lists, so they all appear above it.
        if ((!levelList.context.hudItems.isEmpty()) || (!levelList.pendingLevels.isEmpty())) {
            RectF obscureRect2 = new RectF(0.0f, 0.0f, levelList.context.zoom, levelList.context.baseHeight);
            Paint obscurePaint2 = new Paint();
            obscurePaint2.setColor(GraphicsUtils.argb(0.8f, 0.0f, 0.0f, 0.0f));
            canvas.drawRect(obscureRect2, obscurePaint2);
        }
        // Draw order sets stacking: animators first, then HUD items, then pending decorations on
        // top.
        for (AnimatedItem matrixEntry2 : levelList.animators) {
            matrixEntry2.draw(canvas);
        }
        for (AnimatedItem s : levelList.context.hudItems) {
            s.draw(canvas);
        }
        for (Decoration drawable11 : levelList.pendingLevels) {
            drawable11.draw(canvas);
        }
        // Zooms the chosen level's image to full screen, then opens the level.
        CacheHolder cacheHolder = levelList.levelState;
        if (cacheHolder != null) {
            TimedBitmap cachedResult = cacheHolder.cachedResult;
            if (cachedResult != null) {
                // The zoom animation runs only while both levelState and its cachedResult are set,
                // and the elapsed time is measured from that result's timestamp.
                float diffMs = System.currentTimeMillis() - cachedResult.timestamp;
                // The size fraction starts at 0.2 and reaches 1 at 560 ms. For example, 350 ms
                // gives 0.7. It then holds at full screen until the 700 ms commit.
                float newWidth24 = diffMs / 700.0f + 0.2f;
                if (newWidth24 > 1.0f) {
                    newWidth24 = 1.0f;
                }
                float newWidth = levelList.context.zoom * newWidth24;
                float newHeight24 = newWidth24 * levelList.context.baseHeight;
                // The zoom is centered on the owner's slot, found again each frame through
                // indexOfLevel and adjusted by the current scroll.
                float levelX = getUnitWidth(levelList) / 2 + levelList.computeSlotX(levelList.indexOfLevel(cacheHolder.owner));
                float levelY = getUnitHeight(levelList) / 2 + levelList.computeSlotY(levelList.indexOfLevel(cacheHolder.owner)) - levelList.scrollYPos;
                // Shift the image back inside the screen where it would overflow an edge.
                float dx = (levelList.context.zoom - (levelX + (newWidth / 2))) > 0.0f ? 0.0f : levelList.context.zoom - (levelX + (newWidth / 2));
                float dx2 = (levelX - (newWidth / 2)) > 0.0f ? 0.0f : levelX - (newWidth / 2);
                float imageX23 = dx - dx2;
                float dy = (levelList.context.baseHeight - (levelY + (newHeight24 / 2))) > 0.0f ? 0.0f : levelList.context.baseHeight - (levelY + (newHeight24 / 2));
                float dy2 = (levelY - (newHeight24 / 2)) > 0.0f ? 0.0f : levelY - (newHeight24 / 2);
                float imageY = dy - dy2;
                Bitmap imageBitmap = (Bitmap) cachedResult.bitmap;
                Matrix imageMatrix = new Matrix();
                imageMatrix.setTranslate((levelX - (newWidth / 2)) + imageX23, (levelY - (newHeight24 / 2)) + imageY);
                GraphicsUtils.scaleToSize(imageMatrix, (Bitmap) cachedResult.bitmap, newWidth, newHeight24);
                // A null paint draws the image fully opaque, whatever the map alpha.
                canvas.drawBitmap(imageBitmap, imageMatrix, null);
                // After 700 ms the level is committed in order: selection and the pending flag are
                // cleared, the level key and the target scroll levelsYPos are saved, the open
                // count is stored, history is cleared, and the level is entered. levelState is
                // cleared afterwards, so the commit runs in one frame only.
                if (diffMs > 700.0f) {
                    DiskImageCache composite3 = cacheHolder.owner;
                    LevelSession level39 = levelList.context;
                    if (composite3.maxAge == 0) {
                        MainGameActivityHelper.eventLogger.logEvent("first_level_opened");
                    }
                    levelList.selectedIndex = null;
                    MainGameActivityHelper context = level39.host;
                    context.levelPending = false;
                    context.getAppData().setCurLevel(composite3.key);
                    level39.host.getAppData().setLevelsYPos(levelList.levelsYPos);
                    levelList.setLastLevelCount(levelList.countOpenLevels());
                    level39.levelHistory.clear();
                    LevelProgress.enterLevel(level39.host, composite3.key, true);
                    LevelHelper.updateUserState(level39, null);
                    levelList.levelState = null;
                    RankManager.loadStats(level39, 3);
                }
            }
        }
    }

    /**
     * The bitmap is placed at scale times the unit width, keeping its aspect ratio, and centered
     * in the unit cell. dx holds the resulting height and dy the total horizontal margin. For a
     * 200x300 unit, a 100x50 bitmap and scale 0.3, it is drawn 60x30 at an offset of (70, 135).
     */
    public static final void drawScaledBitmap(Bitmap bitmap, Canvas canvas, float originOffsetX, LevelList levelList, float originOffsetY, float scale) {
        Matrix localMatrix = new Matrix();
        float bitmapHeight = bitmap.getHeight();
        float dx = getUnitWidth(levelList) * bitmapHeight * scale / bitmap.getWidth();
        float dy = (1 - scale) * getUnitWidth(levelList);
        localMatrix.setTranslate(dy / 2 + originOffsetX, (getUnitHeight(levelList) - dx) / 2 + originOffsetY);
        GraphicsUtils.scaleUniform(localMatrix, getUnitWidth(levelList) * scale, bitmap.getWidth());
        Paint p = new Paint();
        p.setAntiAlias(true);
        canvas.drawBitmap(bitmap, localMatrix, p);
    }

    /**
     * Draws the rank text at the top left over a blurred cyan rectangle. When the locale is
     * supported and totalScore is positive it adds a smaller total-score line, and when the locale
     * is supported it may add a trophy with the global rank.
     */
    public static final void drawHeaderBadge(Canvas canvas, LevelList levelList) {
        LevelSession session = levelList.context;
        float textSize = (getUnitWidth(levelList) / 8) * session.host.scale;
        Paint rankPaint = new Paint();
        rankPaint.setAntiAlias(true);
        rankPaint.setTextSize(textSize);
        rankPaint.setColor(GraphicsUtils.BLACK);
        MainGameActivityHelper context = session.host;
        Typeface typeface = context.typeface;
        rankPaint.setTypeface(typeface);
        rankPaint.setTextAlign(Paint.Align.LEFT);
        String rankText = GameUtils.getString(R.string.rank_points, String.valueOf(session.points));
        float textOffsetX = session.zoom * 0.01f;
        boolean showSecondLine50 = context.isLocaleSupported() && levelList.totalScore > 0;
        Rect badgeBounds = GraphicsUtils.measureText(rankPaint, rankText);
        // The measured bounds are relative to the baseline, so they are shifted into place and
        // then padded by a tenth of the unit height horizontally and an eighth vertically. With a
        // unit height of 300 that is 30 and 37, because integer division truncates. The left edge
        // is then pushed a tenth of zoom further left.
        badgeBounds.offset((int) textOffsetX, (int) textSize / 2);
        badgeBounds.inset((-((int) getUnitHeight(levelList))) / 10, (-((int) getUnitHeight(levelList))) / 8);
        badgeBounds.left -= ((int) session.zoom) / 10;
        if (showSecondLine50) {
            // The badge's bottom edge is lowered by one text size to make room for the second
            // line.
            badgeBounds.bottom = (int) ((textSize * 1.0f) + badgeBounds.bottom);
        }
        Paint badgeBgPaint = new Paint();
        badgeBgPaint.setAntiAlias(true);
        badgeBgPaint.setStyle(Paint.Style.FILL);
        badgeBgPaint.setColor(Color.rgb(0, 225, 225));
        badgeBgPaint.setMaskFilter(new BlurMaskFilter(textSize / 2, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRect(badgeBounds, badgeBgPaint);
        // The baseline at y = textSize puts the top of the rank text near the canvas's top edge.
        canvas.drawText(rankText, textOffsetX, textSize, rankPaint);
        if (showSecondLine50) {
            rankPaint.setTextSize(rankPaint.getTextSize() * 0.5f);
            String translatedScore = GameUtils.getString(R.string.total_score, String.valueOf(levelList.totalScore));
            // The total-score line is half size, with its baseline half a text size above the
            // extended badge bottom.
            canvas.drawText(translatedScore, textOffsetX, badgeBounds.bottom - (textSize * 0.5f), rankPaint);
        }
        if (context.isLocaleSupported()) {
            // Trophy with the global rank, shown only for ranks below 100.
            float badgeRight = badgeBounds.right;
            float width = session.zoom;
            // The trophy's left edge sits 1% of the width after the badge, but never left of 29%
            // of the width.
            float sliderLeft = 0.01f * width + badgeRight;
            float minSliderLeft = 0.29f * width;
            RectF slider = GraphicsUtils.toRectF(sliderLeft < minSliderLeft ? minSliderLeft : sliderLeft, 0.005f * width, 0.08f * width, 0.06f * width);
            // The rank is read from LevelProgress.activeGame rather than session.host. A null
            // rank, or one of 100 or more, hides the trophy.
            Number globalRank2 = LevelProgress.activeGame.getAppData().getGlobalRank();
            if (globalRank2 != null && globalRank2.intValue() < 100) {
                int flipFactor2 = globalRank2.intValue();
                Bitmap iconBitmap = LevelProgress.activeGame.loadBitmap(IconResource.TROPHY_ICON, true);
                Paint p = GraphicsUtils.sharedPaint;
                p.reset();
                p.setTextAlign(Paint.Align.LEFT);
                p.setAntiAlias(true);
                // The trophy's brightness pulses with GraphicsUtils.triangleWave over the current
                // time, scaled by 30.
                p.setColorFilter(new ColorMatrixColorFilter(NailDrawer.brightnessMatrix(GraphicsUtils.triangleWave(2000, System.currentTimeMillis()) * 30)));
                canvas.drawBitmap(iconBitmap, (Rect) null, slider, p);
                p.reset();
                p.setTextAlign(Paint.Align.LEFT);
                p.setAntiAlias(true);
                p.setColor(Color.rgb(181, 127, 22));
                p.setTextSize(slider.height() * 0.45f);
                p.setTextAlign(Paint.Align.CENTER);
                // The rank number is drawn twice at the same spot: a gold fill, then a darker red
                // stroke outline over it.
                canvas.drawText(String.valueOf(flipFactor2), slider.centerX(), slider.bottom - (slider.height() * 0.15f), p);
                p.setStyle(Paint.Style.STROKE);
                float sw2 = LevelProgress.currentLevelState().zoom * 0.0015f;
                // The stroke width is 0.15% of the current level state's zoom and never less than
                // 1 pixel.
                p.setStrokeWidth(sw2 < 1.0f ? 1.0f : sw2);
                p.setColor(Color.rgb(150, 50, 50));
                canvas.drawText(String.valueOf(flipFactor2), slider.centerX(), slider.bottom - (slider.height() * 0.15f), p);
                String translatedLabel = GameUtils.getString(R.string.trophy_label);
                float translatedLabel2x = slider.centerX();
                // The label sits below the trophy, its baseline a tenth of the trophy height under
                // the bottom edge.
                float translatedLabel2y = slider.height() * 0.1f + slider.bottom;
                p.reset();
                p.setTextAlign(Paint.Align.LEFT);
                p.setAntiAlias(true);
                p.setTextSize(slider.height() * 0.14f);
                p.setColor(Color.rgb(0, 255, 255));
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(translatedLabel, translatedLabel2x, translatedLabel2y, p);
            }
        }
    }

    /**
     * One fifth of zoom; every cell width, font size, margin and icon size above is derived from
     * this unit.
     */
    public static final float getUnitWidth(LevelList levelList) {
        return levelList.context.zoom * 0.2f;
    }

    /**
     * One fifth of baseHeight, which also equals the culling margin used for cells above the
     * screen.
     */
    public static final float getUnitHeight(LevelList levelList) {
        return levelList.context.baseHeight * 0.2f;
    }

    public static final boolean isCompactLayout() {
        // The lazy value is cast to Boolean and unboxed on each call, while the underlying
        // computation runs only once.
        return (Boolean) compactLayoutFlag.getValue();
    }
}
