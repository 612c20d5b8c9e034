package app.game;

import android.graphics.Matrix;

import app.render.RibbonRenderer;

import com.solderio.global.VPos;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The texture matrix of one ribbon piece (RibbonRenderer.createPaint): the tile is laid from the
 * centre of segment segmentIndex, turned along the segment plus the ribbon's texture turn (90° for
 * ropes, 0 for sticks). forwardFill is the extruded side face, which lies shifted by (-thickness,
 * -thickness), so its texture is shifted with it. A ribbon built with a spacing factor (a stick)
 * has a segmentLength: the texture is stretched along the segment by it.
 */
public final class LineCenterCalculator implements Function1 {
    public final RibbonRenderer ribbon;
    public final int segmentIndex;
    public final boolean forwardFill;

    public LineCenterCalculator(RibbonRenderer ribbon, int segmentIndex, boolean forwardFill) {
        this.ribbon = ribbon;
        this.segmentIndex = segmentIndex;
        this.forwardFill = forwardFill;
    }

    @Override
    public Object invoke(Object obj) {
        Matrix matrix = (Matrix) obj;
        RibbonRenderer ribbon = this.ribbon;
        VPos start = ribbon.points[this.segmentIndex];
        VPos end = ribbon.points[this.segmentIndex + 1];
        float shift = this.forwardFill ? -ribbon.thickness : 0.0f;
        matrix.setTranslate((start.x + end.x) / 2 + shift, (start.y + end.y) / 2 + shift);
        matrix.preRotate((float) Math.toDegrees(ribbon.angles[this.segmentIndex]) + ribbon.curvature);
        Float stretch = ribbon.segmentLength;
        if (stretch != null) {
            matrix.preScale(stretch, 1.0f);
        }
        return Unit.INSTANCE;
    }
}
