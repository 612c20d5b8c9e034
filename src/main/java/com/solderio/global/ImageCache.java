/*
 * Per-level cache of bitmaps and one tiling paint, tied to a MainGameActivityHelper that loads and
 * reads the source images. Grid, tile and named bitmaps are each made once per key and reused
 * until clear(). The size or zoom in effect at the first request therefore fixes the result for
 * later ones. clear() logs oversized caches, then empties every map and drops the held paint and
 * bitmap.
 */
package com.solderio.global;

import kotlin.Pair;

import app.game.Logger;
import app.game.MainGameActivityHelper;

import app.runtime.TaskHolder;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ImageCache {
    /**
     * Instance used here only to reach BitmapHelper's static methods.
     */
    public static final BitmapHelper Companion = new BitmapHelper();
    public static final Logger logger = new Logger("SOLDERIO:".concat(ImageCache.class.getSimpleName()));
    /**
     * Set to true on construction and again by clear().
     */
    public boolean valid;
    public Paint paint = null;
    /**
     * Name of the last paint request, paired with the WallBitmap resolved for it.
     */
    public Pair lastPaintKey = null;
    public Bitmap bitmap = null;
    public final MainGameActivityHelper level;
    public final LinkedHashMap<Object, Bitmap> gridCache = new LinkedHashMap();
    public final LinkedHashMap<Object, Bitmap> tileCache = new LinkedHashMap();
    public final LinkedHashMap paintCache = new LinkedHashMap();
    public final LinkedHashMap<Object, Bitmap> namedCache = new LinkedHashMap();
    public final LinkedHashMap resourceCache = new LinkedHashMap();
    /** Rendered bitmaps by name (nail, screw, bearing and rope sizes, sticker, body ids). */
    public final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<>();

    public ImageCache(MainGameActivityHelper mainGameActivityHelper) {
        this.level = mainGameActivityHelper;
        this.valid = true;
    }

    public static Bitmap getBitmap(ImageCache imageCache, IconResource iconResource) {
        MainGameActivityHelper mainGameActivityHelper = imageCache.level;
        Bitmap bitmap = mainGameActivityHelper.loadBitmap(iconResource, false);
        return bitmap;
    }

    public static Paint getPaint(ImageCache imageCache, String str, int i) {
        // Bit 2 of the flags enables scaling of the tile shader
        boolean z = (i & 2) != 0;
        Pair pair = imageCache.lastPaintKey;
        // A new name resolves a new WallBitmap and drops the paint, so the next step rebuilds it.
        boolean equals = str.equals(pair != null ? (String) pair.getFirst() : null);
        MainGameActivityHelper mainGameActivityHelper = imageCache.level;
        if (!equals) {
            TaskHolder taskHolder = mainGameActivityHelper.textResolver;
            imageCache.lastPaintKey = new Pair(str, taskHolder.resolveIcon(str));
            imageCache.paint = null;
        }
        // Once a paint exists it is returned for the same name until clear() or a new name resets it.
        Paint paint = imageCache.paint;
        // The scaling flag only matters when the paint is built. A later call for the same name
        // with another flag gets the cached paint.
        if (paint == null) {
            BitmapHelper bitmapHelper = Companion;
            WallBitmap wallBitmap2 = (WallBitmap) imageCache.lastPaintKey.getSecond();
            bitmapHelper.getClass();
            paint = BitmapHelper.createTilePaint(mainGameActivityHelper, wallBitmap2, z);
        }
        imageCache.paint = paint;
        return paint;
    }

    public static Bitmap getSmallBitmap(ImageCache imageCache, IconResource iconResource) {
        // Shares gridCache with getGridBitmap, which is keyed by icon alone. Whichever size is
        // asked first for an icon is returned for both.
        Bitmap gridBitmap = imageCache.getGridBitmap(iconResource, 0.2f);
        return gridBitmap;
    }

    public final void clear() {
        // Logged before clearing, so the sizes reported are the ones being dropped.
        logIfOversized();
        this.paint = null;
        this.bitmap = null;
        this.valid = true;
        this.gridCache.clear();
        this.tileCache.clear();
        this.paintCache.clear();
        this.namedCache.clear();
        this.resourceCache.clear();
        this.bitmaps.clear();
    }

    public final Bitmap getGridBitmap(IconResource iconResource, float f) {
        LinkedHashMap linkedHashMap = this.gridCache;
        Bitmap bitmap = (Bitmap) linkedHashMap.get(iconResource);
        if (bitmap == null) {
            MainGameActivityHelper mainGameActivityHelper = this.level;
            Bitmap bitmapLoadBitmap = mainGameActivityHelper.loadBitmap(iconResource, false);
            // Target width is f times the current zoom, read only when the entry is first made.
            // After a zoom change the old bitmap stays until clear().
            float f2 = f * mainGameActivityHelper.levelView.zoom;
            Bitmap bitmapCreateScaledTexture = GraphicsUtils.createScaledTexture(bitmapLoadBitmap, f2);
            bitmap = bitmapCreateScaledTexture;
            linkedHashMap.put(iconResource, bitmap);
        }
        return bitmap;
    }

    public final Bitmap getNamedBitmap(String str, float f) {
        LinkedHashMap linkedHashMap = this.namedCache;
        Bitmap bitmap = (Bitmap) linkedHashMap.get(str);
        if (bitmap == null) {
            LinkedHashMap linkedHashMap2 = this.resourceCache;
            // Two levels: resourceCache holds the image as read, and namedCache holds its scaled
            // copy at the width f of the first request for that name.
            Bitmap bitmap2 = (Bitmap) linkedHashMap2.get(str);
            if (bitmap2 == null) {
                bitmap2 = this.level.readImage(str);
                linkedHashMap2.put(str, bitmap2);
            }
            bitmap = bitmap2;
            // A name that reads as null is stored as null and returned without scaling.
            if (bitmap != null) {
                bitmap = GraphicsUtils.createScaledTexture(bitmap, f);
            }
            linkedHashMap.put(str, bitmap);
        }
        return bitmap;
    }

    public final Bitmap getTileBitmap(IconResource iconResource, float f) {
        // Kept in tileCache, apart from the bitmaps of getGridBitmap.
        LinkedHashMap linkedHashMap = this.tileCache;
        Bitmap bitmap = (Bitmap) linkedHashMap.get(iconResource);
        if (bitmap == null) {
            // Loads with the second flag true, where getGridBitmap passes false.
            Bitmap bitmapLoadBitmap = this.level.loadBitmap(iconResource, true);
            bitmap = GraphicsUtils.createScaledTexture(bitmapLoadBitmap, f);
            linkedHashMap.put(iconResource, bitmap);
        }
        return bitmap;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final void logIfOversized() {
        Map map = this.tileCache;
        int size = map.size();
        Map map2 = this.paintCache;
        // Logs when any of the tile, paint or grid caches holds more than 30 entries; the message
        // gives only the tile and paint sizes.
        if (size <= 30 && map2.size() <= 30 && this.gridCache.size() <= 30) {
            return;
        }
        logger.logError("bitmap cache large size " + map.size() + ", " + map2.size(), null);
    }

    /** The name the callers use for getPaint. */
    public static Paint imagePaint(ImageCache imageCache, String str, int i) {
        return getPaint(imageCache, str, i);
    }
}
