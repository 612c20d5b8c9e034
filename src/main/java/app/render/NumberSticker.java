/*
 * Draws a numbered sticker at a world position on the board. draw maps target to screen space.
 * Below or above unit renderer scale it paints directly through drawNumber on a translated canvas.
 * At unit scale it draws a bitmap rendered once by StickerDrawAction and cached in the scene's
 * simulator bitmaps. drawNumber paints the scaled sticker icon, a localized label and a one-based
 * number taken from level progress. Nothing is drawn while target is null.
 */
package app.render;

import com.solderio.R;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.game.MainGameActivityHelper;
import app.imagecache.CacheHolder;
import app.imagecache.DiskImageCache;
import app.imagecache.LevelList;

import com.solderio.global.BitmapHelper;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.ImageCache;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;
import com.solderio.global.VPos;

import geom.Point2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.random.Random;
import kotlin.ranges.IntRange;

public final class NumberSticker {
	public final LevelSession scene;
	public final ArrayList pairs;
	public final int sampleCount;
	public final String label;
	public Point2 target;

	public NumberSticker(Random prng, LevelSession scene) {
		this.scene = scene;
		// Builds all 81 pairs (i, j), with i from 1 to 9 and j from 2 to 10, in row order: (1,2),
		// (1,3) … (9,10).
		IntRange nineRange = new IntRange(1, 9);
		ArrayList pairs = new ArrayList();
		Iterator it = nineRange.iterator();
		while (((IntIterator) it).hasNext()) {
			int i = ((IntIterator) it).nextInt();
			IntRange initRange = new IntRange(2, 10);
			ArrayList pairs2 = new ArrayList(10);
			Iterator it2 = initRange.iterator();
			while (((IntIterator) it2).hasNext()) {
				int i2 = ((IntIterator) it2).nextInt();
				Pair pair = new Pair(Integer.valueOf(i), Integer.valueOf(i2));
				pairs2.add(pair);
			}
            CollectionsKt.addAll(pairs, pairs2);
        }
		this.pairs = pairs;
		// nextInt(82) yields 0 through 81, so the count can equal the full size of the pair list.
		this.sampleCount = prng.nextInt(pairs.size() + 1);
		this.label = GameUtils.getString(R.string.sticker_label);
	}

	public final Bitmap loadBitmap() {
        MainGameActivityHelper host = this.scene.host;
        return host.loadBitmap(IconResource.sticker, true);
	}

	public final void draw(Canvas canvas) {
		Point2 target;
		LevelSession scene = this.scene;
		ViewTransform transform = scene.cameraSettings;
		if (transform == null) {
			transform = null;
		}
        if ((target = this.target) != null) {
			VPos pos = transform.worldToScreen(target);
            // On level "lev37.ps" before the host is initialized, the number is fixed and no world
            // list is needed.
            boolean fixedIndex = scene.getLoadedLevelName().equals("lev37.ps") && !scene.host.initialized;
			MainGameActivityHelper main = scene.host;
            // In every other case the world's level data must be loaded, otherwise this frame
            // draws no sticker.
            if (!fixedIndex && (main.worldList == null ? null : main.worldList).levels == null) {
				return;
			}
			pos = pos.add(-BoardRenderer.smoothX, -BoardRenderer.smoothY);
			// E.g. zoom 2 and BoardRenderer.scale 1 give 0.2.
			float scale = 0.1f * scene.zoom * BoardRenderer.scale;
			float x = pos.x;
			float y = pos.y;
			if (BoardRenderer.scale != 1.0f) {
				// The save count restored in finally undoes the translate even if drawing throws,
				// so later drawing on this canvas is not shifted.
				int save = canvas.save();
				canvas.translate(x, y);
				try {
					this.drawNumber(scene, fixedIndex, canvas, this.loadBitmap(), scale);
				} finally {
					canvas.restoreToCount(save);
				}
			} else {
				// at unit scale the rendered sticker is cached and reused
				LinkedHashMap cache = scene.simulator.bitmaps;
				Object obj = cache.get("sticker");
				// The first unit-scale draw renders the sticker into a bitmap stored under the
				// "sticker" key. Later draws only blit that bitmap at the current position.
				if (obj == null) {
					Bitmap bitmap2 = this.loadBitmap();
					BitmapHelper helper = ImageCache.Companion;
					// Passes scale and scale times the icon's height-to-width ratio. For example,
					// a 200-wide, 100-high icon with scale 0.2 gives 0.1.
					float scaleScale = (((float) bitmap2.getHeight()) * scale) / ((float) bitmap2.getWidth());
					StickerDrawAction action = new StickerDrawAction(this, scene, fixedIndex, bitmap2, scale);
					helper.getClass();
					obj = BitmapHelper.createCanvasBitmap(scale, scaleScale, "sticker", action);
					cache.put("sticker", obj);
				}
				Bitmap drawBitmap = (Bitmap) obj;
				canvas.drawBitmap(drawBitmap, x, y, (Paint) null);
			}
		}

	}

	public final void drawNumber(LevelSession scene, boolean fixedIndex, Canvas canvas, Bitmap shape, float scale) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		MainGameActivityHelper game = LevelProgress.activeGame;
		if (game == null) {
			game = null;
		}
		Typeface typeface = game.typeface;
		if (typeface == null) {
			typeface = null;
		}
		p.setTypeface(typeface);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSkewX(-0.15f);
		// The index is 0 in fixed mode. Otherwise it is maxAge of the owner of the current level
		// state, or, when there is none, maxAge of the level found by the loaded level's name.
		int index;
		if (fixedIndex) {
            index = 0;
        } else {
            LevelList levelList = scene.host.worldList;
            if (levelList == null) {
                levelList = null;
            }
			CacheHolder state = levelList.levelState;
			DiskImageCache current = state != null ? state.owner : null;
            if (current != null) {
				index = current.maxAge;
            } else {
				LevelList levelList2 = scene.host.worldList;
				if (levelList2 == null) {
					levelList2 = null;
				}
				index = levelList2.findLevelByName(scene.getLoadedLevelName()).maxAge;
            }
		}
		// The displayed number is one-based, so index 0 shows "1".
		String indexStr = String.valueOf(index + 1);
		Bitmap tex = GraphicsUtils.createScaledTexture(shape, scale);
		canvas.drawBitmap(tex, 0.0F, 0.0F, null);
		// The label is 0.15 of scale high, centred 0.6 of scale across and 0.25 down. The number
		// is 1.2 times larger at 0.45 down. With scale 100 the heights are 15 and 18.
		p.setTextSize(scale * 0.15F);
		canvas.drawText(this.label, scale * 0.6F, scale * 0.25F, p);
		p.setTextSize((scale * 0.15F) * 1.2F);
		canvas.drawText(indexStr, scale * 0.6F, scale * 0.45F, p);
	}
}
