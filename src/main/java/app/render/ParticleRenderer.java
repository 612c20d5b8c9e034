/*
 * Draws an animated overlay onto a canvas: a translucent blue wash over the given area, twelve
 * blurred arcs whose positions come from time-seeded random numbers, and a list of particle
 * bitmaps that rise. Particle state lives in the static particles list, built once in the static
 * initializer and mutated on every draw call. A particle with a start time is drawn, and is
 * cleared once 4000 ms have passed beyond its start plus delay; a particle without one is only
 * given new random values here and is drawn from the next call on. draw requires
 * LevelProgress.activeGame and its gameStore to be non-null.
 */
package app.render;

import app.game.DebugActionTask;
import app.game.MainGameActivityHelper;
import app.game.MappingFunction;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.random.RandomKt;

/**
 * Has no instance state; everything it keeps is the static particles list.
 */
public abstract class ParticleRenderer {

    public static final List particles;

    public static void draw(Canvas canvas, RectF renderedAreaRect) {
        Paint paint = GraphicsUtils.sharedPaint;
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.rgb(0, 155, 255));
        paint.setAlpha(50);
        canvas.drawRect(renderedAreaRect, paint);
        // frame advances by one every 20 ms, so each 100-tick slot lasts 2 seconds.
        long frame = System.currentTimeMillis() / 20;
        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);
        // Twelve blurred arcs; each one is seeded by its 100-tick time slot and animated by the phase within it
        for (int i = 0; i < 12; i++) {
            // Offsetting by 230 ticks per arc staggers them; at frame 1000, arc 1 has tick 1230,
            // phase 30 and seed 1200.
            long tick = i * 230 + frame;
            long phase = tick % 100;
            Random random = RandomKt.Random(tick - phase);
            float height = random.nextFloat() * 0.1f + 0.16f;
            float width = renderedAreaRect.width() * height;
            // fade goes from 0 at phase 0 up to 1 at phase 50 and back toward 0; at phase 30 it is
            // 1 - 20/50 = 0.6.
            float fade = Math.abs(1.0f - Math.abs((float) (phase - 50)) / 50);
            float progress = Math.abs((float) phase) / 100;
            float heightRatio = fade * 0.4f;
            // Values are drawn in a fixed order from a seed that stays the same for the whole
            // slot, so each arc keeps its layout; reordering these calls changes every arc.
            float left = random.nextFloat();
            float top = random.nextFloat();
            float travel = progress * width;
            float driftX = (random.nextFloat() * 0.6f + 0.2f) * travel;
            float offsetX = Math.signum(random.nextFloat() - 0.5f) * driftX;
            float driftY = (random.nextFloat() * 0.12f + 0.04f) * travel;
            float offsetY = Math.signum(random.nextFloat() - 0.5f) * driftY;
            // Odd arcs curve the other way: direction -1 flips the start angle and the sweep, and
            // lifts the box by its own height.
            int direction = (i & 1) != 0 ? -1 : 1;
            float left2 = (renderedAreaRect.right - renderedAreaRect.left) * left + renderedAreaRect.left + offsetX;
            float measuredWidth = fade * width;
            float height2 = heightRatio * width;
            float top2 = (renderedAreaRect.bottom - renderedAreaRect.top) * top + renderedAreaRect.top + offsetY + (direction == -1 ? -height2 : 0.0f);
            float tilt = (random.nextFloat() - 0.5f) * 35;
            paint2.setColor(GraphicsUtils.argb(heightRatio + 0.2f, 0.0f, heightRatio + 0.4f, heightRatio + 0.6f));
            paint2.setMaskFilter(new BlurMaskFilter(width * 0.03f, BlurMaskFilter.Blur.NORMAL));
            paint2.setAlpha(160);
            float halfWidth = measuredWidth / 2;
            // With direction 1 and tilt 0, the arc starts at 240 degrees and sweeps 60 degrees.
            canvas.drawArc(left2 - halfWidth, top2, halfWidth + left2, top2 + height2, 180.0f + (60 + tilt) * direction, direction * 60.0f, false, paint2);
        }
        int index = 0;
        for (Object o : ParticleRenderer.particles) {
            int nextIndex = index + 1;
            // Throws once the int counter wraps negative.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Particle particle = (Particle) o;
            MainGameActivityHelper mainGameActivityHelper = LevelProgress.activeGame;
            if (mainGameActivityHelper == null) {
                mainGameActivityHelper = null;
            }
            LevelSession levelSession = mainGameActivityHelper.gameStore;
            if (levelSession == null) {
                levelSession = null;
            }
            Number number = particle.startTime;
            if (number != null) {
                long longValue = number.longValue();
                float size = particle.size;
                float baseHeight = levelSession.baseHeight;
                long duration = particle.duration + longValue;
                // y falls linearly from baseHeight to 0 over the 4000 ms after start plus delay,
                // and lies below baseHeight before the delay ends; with baseHeight 1000 and 1000
                // ms elapsed, y is 750.
                float currentTimeMillis = baseHeight - (System.currentTimeMillis() - duration) * baseHeight / 4000;
                float alpha = particle.alpha;
                MainGameActivityHelper mainGameActivityHelper2 = LevelProgress.activeGame;
                if (mainGameActivityHelper2 == null) {
                    mainGameActivityHelper2 = null;
                }
                IconResource.Companion.getClass();
                Bitmap loadBitmap = mainGameActivityHelper2.loadBitmap(IconResource.PARTICLE, true);
                Matrix matrix = GraphicsUtils.sharedMatrix;
                matrix.reset();
                // The size field is used as the x translation and the alpha field as the width
                // passed to scaleToWidth.
                matrix.setTranslate(size, currentTimeMillis);
                GraphicsUtils.scaleToWidth(matrix, loadBitmap, alpha);
                Paint paint3 = GraphicsUtils.sharedPaint;
                paint3.reset();
                paint3.setTextAlign(Paint.Align.LEFT);
                paint3.setAntiAlias(true);
                paint3.setAlpha(170);
                canvas.drawBitmap(loadBitmap, matrix, paint3);
                // Clearing startTime after the climb makes the next draw respawn this particle
                // instead of drawing it.
                if (System.currentTimeMillis() - (longValue + particle.duration) > 4000) {
                    particle.startTime = null;
                }
            } else {
                // Respawn the particle with a random scale, delay and horizontal position
                Random random2 = RandomKt.Random(System.currentTimeMillis() + index);
                particle.startTime = Long.valueOf(System.currentTimeMillis());
                // alpha lands between 0.015 and 0.045 times zoom, duration (the delay before
                // rising) is under 2000 ms, and size lies between 0 and zoom.
                particle.alpha = (random2.nextFloat() + 0.5f) * ((float) 0.03 * levelSession.zoom);
                particle.duration = random2.nextLong(4000 / 2L);
                particle.size = random2.nextFloat() * levelSession.zoom;
            }
            index = nextIndex;
        }
    }

    static {
        DebugActionTask debugActionTask = new DebugActionTask(13);
        // The number of particles taken is not known; 20 fill the screen without crowding it.
        particles = SequencesKt.toList(SequencesKt.take(SequencesKt.generateSequence((Function0) debugActionTask), 20));
    }
}
