/*
 * Precomputes how a label sits beside a sample point. From the sample's direction, or π/2 when it
 * has none, it picks the text alignment and an offset one unit long pointing against that
 * direction, where the unit is zoom / 30.
 */
package app.game;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solderio.global.LevelSession;

public final class LabelLayout {
    public final ScaledSample settings;
    public final LevelSession level;
    public final Canvas canvas;
    public final Paint.Align align;
    public final float unit;
    public final float dx;
    public final float dy;

    public LabelLayout(ScaledSample settings, LevelSession level, Canvas canvas) {
        this.settings = settings;
        this.level = level;
        this.canvas = canvas;

        final double defaultDir = Math.PI / 2;
        double dir;

        if (settings.value != null) {
            dir = settings.value;
        } else {
            dir = defaultDir;
        }

        // Alignment follows the direction's horizontal part: a cosine within 0.001 of zero centres
        // the text, a positive one aligns right, and a negative one aligns left. The default π/2
        // has a cosine of about 6e-17, so it centres.
        this.align = Math.abs(Math.cos(dir)) < 0.001
                ? Paint.Align.CENTER
                : Math.cos(dir) > 0
                ? Paint.Align.RIGHT
                : Paint.Align.LEFT;

        float unit = level.zoom / 30;
        this.unit = unit;

        // The offset is computed from the angle narrowed to float precision.
        double angle = (float) dir;
        // With dir = π/2 and zoom 900, the unit is 30, giving dx ≈ 0 and dy = -30.
        this.dx = -(float) Math.cos(angle) * unit * 1;
        this.dy = -(float) Math.sin(angle) * unit * 1;
    }

    /** The label's anchor point on screen: the sample's position. */
    public final float getCenterX() {
        return this.settings.position.x;
    }

    public final float getCenterY() {
        return this.settings.position.y;
    }

    /** The helper arrow's size: the sample's scale in units (width/30). */
    public final float getIconSize() {
        return this.unit * this.settings.scale;
    }
}
