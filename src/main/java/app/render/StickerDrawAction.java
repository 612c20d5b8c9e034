/*
 * Function that draws a sticker onto the Canvas passed to it. It calls the owning NumberSticker's
 * drawNumber with the scene, index mode, icon bitmap and scale captured at construction.
 * NumberSticker hands it to the bitmap helper to render its cached sticker.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solderio.global.LevelSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StickerDrawAction implements Function1 {
	public final NumberSticker owner;
	public final LevelSession scene;
	public final boolean fixedIndex;
	public final Bitmap bitmap;
	public final float scale;

	public StickerDrawAction(NumberSticker owner, LevelSession scene, boolean fixedIndex, Bitmap bitmap, float scale) {
		this.owner = owner;
		this.scene = scene;
		this.fixedIndex = fixedIndex;
		this.bitmap = bitmap;
		this.scale = scale;
	}


	@Override
	public Object invoke(Object obj) {
		Canvas canvas = (Canvas) obj;
		this.owner.drawNumber(this.scene, this.fixedIndex, canvas, this.bitmap, this.scale);
		// Returns Unit because the call only draws.
		return Unit.INSTANCE;
	}
}
