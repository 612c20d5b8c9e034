/*
 * Producer of one sprite as a WallBitmap, chosen by index when invoked. The index picks a drawable
 * resource and a scale. createTilePaint multiplies that scale by the view width. Each call decodes
 * the resource again rather than reusing an earlier bitmap.
 */
package com.solderio.global;

import com.solderio.R;

import kotlin.jvm.functions.Function0;

import app.runtime.TaskHolder;

import android.content.res.Resources;

public final class ImageSupplier implements Function0 {
    public final int index;
    public final TaskHolder resources;

    public ImageSupplier(TaskHolder taskHolder, int i) {
        this.index = i;
        this.resources = taskHolder;
    }

    @Override
    public final Object invoke() {
        // Indexes 0 to 6 pick a named sprite. Any other value, negative ones included, gives the
        // last drawable at scale 0.9.
        switch (this.index) {
            case 0:
                // The holder's primary object is cast to Resources, and decoding is unscaled
                // through GameUtils.decodeBitmapResource.
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.bird_sprite_new), 0.4f);
            case 1:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.ball_1), 0.25f);
            case 2:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.bighead4), 0.6f);
            case 3:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.arrow_blue), 0.4f);
            case 4:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.arrow_green), 0.4f);
            case 5:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.arrow_orange), 0.4f);
            case 6:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.arrow_green_new), 0.4f);
            default:
                return new WallBitmap(GameUtils.decodeBitmapResource((Resources) this.resources.primary, R.drawable.grand_ma_sleeping), 0.9f);
        }
    }
}
