/*
 * Draws a string as animated, centered text at a fixed point, with the animation timed from when
 * the object was built.
 */
package app.hint;

import com.solderio.global.LevelSession;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TimedTextDrawable implements Decoration {
    public final LevelSession host;
    public final String text;
    public final AnimSpec style;
    public final float x;
    public final float y;
    public final AnimSpec shadow;
    public final float scale;
    /**
     * Set at construction and passed to the text animation on every draw, so the effect's clock
     * starts when this object is created rather than when it is first drawn.
     */
    public long startTime = System.currentTimeMillis();

    public TimedTextDrawable(LevelSession levelSession, String text, AnimSpec style, float x, float y, AnimSpec shadow, float scale) {
        this.host = levelSession;
        this.text = text;
        this.style = style;
        this.x = x;
        this.y = y;
        this.shadow = shadow;
        this.scale = scale;
    }


    @Override
    public final void draw(Canvas canvas) {
        TextEffects.drawAnimatedText(this.text, Paint.Align.CENTER, this.host, canvas, this.startTime, this.x, this.y, this.scale, new HintFunction(this, 0));
    }
}
