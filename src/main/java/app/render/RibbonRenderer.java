/*
 * Draws a textured ribbon along a polyline, one segment at a time, with an optional depth fill
 * shifted by thickness on both axes and optional stroke outlines. The constructor precomputes
 * per-segment angles, lengths, turn deltas and direction vectors, plus per-point edge offsets; the
 * draw methods only read them. draw walks the segments. The first and last go to drawEndSegment,
 * which uses quadratic curves and adds an end cap. Inner ones go to drawSegment, which uses cubic
 * curves bent by half of each neighbouring turn. Every shape reuses the one Path field and gets a
 * fresh Paint from createPaint.
 */
package app.render;

import app.game.SignInStarter;
import app.util2.CoreUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.VPos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import kotlin.collections.ArraysKt;

public final class RibbonRenderer {

    public final Canvas canvas;
    public final VPos[] points;
    public final float strokeWidth;
    public final float thickness;
    public final Bitmap texture;
    /**
     * Multiplier on the segment count; when it is null, segmentCount and segmentLength are null
     * too.
     */
    public final Float spacingFactor;
    public final boolean fillEnabled;
    public final boolean outlineEnabled;
    public final float curvature;
    public final ColorMatrix colorMatrix;


    /**
     * A single path reused by every shape. Each shape rewinds it before building, so it only ever
     * holds the most recently built outline.
     */
    public final Path path = new Path();
    /**
     * Direction of each segment in radians, from atan2, so this array has points.length - 1
     * entries.
     */
    public final float[] angles;
    public final float[] segmentLengths;
    /**
     * Turn at each interior point: entry k is the normalized change from segment k to segment k +
     * 1, so there are points.length - 2 entries.
     */
    public final float[] angleDeltas;
    public final float totalLength;
    public final Float segmentCount;
    public final Float segmentLength;
    /**
     * For each segment, its direction vector scaled to length 2. The curves add it at their far
     * ends and subtract it at their starts, pushing those points slightly along the segment.
     */
    public final VPos[] unitNormals;
    /**
     * For each point, the point moved strokeWidth (times a corner scale) to one side of the
     * ribbon; together these points form the ribbon's offset edge.
     */
    public final VPos[] controlOffsets;

    /**
     * Used when unitNormals has no entry for an index.
     */
    public static final VPos ZERO = new VPos(0.0f, 0.0f);

    public RibbonRenderer(Canvas canvas, VPos[] vertices, float strokeWidth, float thickness, Bitmap texture, Float factor, boolean fillEnabled, boolean outlineEnabled, float curvature, ColorMatrix colorMatrix) {
        this.canvas = canvas;
        this.points = vertices;
        this.strokeWidth = strokeWidth;
        this.thickness = thickness;
        this.texture = texture;
        this.spacingFactor = factor;
        this.fillEnabled = fillEnabled;
        this.outlineEnabled = outlineEnabled;
        this.curvature = curvature;
        this.colorMatrix = colorMatrix;

        // Fewer than two points makes one of the array sizes below negative, which throws
        // NegativeArraySizeException.
        int n1 = vertices.length - 1;
        float[] angles = new float[n1];
        for (int i = 0; i < n1; i++) {
            // atan2(dy, dx) gives the segment direction. Example: from (0, 0) to (0, 10) the angle
            // is pi/2.
            angles[i] = (float) Math.atan2(this.points[i + 1].y - this.points[i].y, this.points[i + 1].x - this.points[i].x);
        }
        this.angles = angles;

        int n2 = this.points.length - 1;
        float[] segLens = new float[n2];
        for (int i = 0; i < n2; i++) {
            // Example: from (0, 0) to (30, 40) the length is 50.
            segLens[i] = (float) Math.hypot(this.points[i + 1].y - this.points[i].y, this.points[i + 1].x - this.points[i].x);
        }
        this.segmentLengths = segLens;

        float sum = 0.0f;
        for (int i = 0; i < n2; i++) {
            sum += segmentLengths[i];
        }
        this.totalLength = sum;

        int n3 = this.angles.length - 1;
        float[] angleDiffs = new float[n3];
        // Example: three points give two angles and one delta, the turn at the middle point.
        for (int i = 0; i < n3; i++) {
            angleDiffs[i] = (float) CoreUtils.normalizeAngle((double) this.angles[i + 1] - this.angles[i]);
        }
        this.angleDeltas = angleDiffs;

        Number spacing = this.spacingFactor;
        // Example: 3 segments with a factor of 2 give a segmentCount of 6, and a total length of
        // 120 then gives a segmentLength of 20.
        this.segmentCount = spacing != null ? Float.valueOf(segmentLengths.length * spacing.floatValue()) : null;
        Number count = this.segmentCount;
        this.segmentLength = count != null ? Float.valueOf(this.totalLength / count.floatValue()) : null;

        int n4 = this.angles.length;
        VPos[] normals = new VPos[n4];
        for (int i = 0; i < n4; i++) {
            float angle = this.angles[i];
            // Example: angle 0 gives (2, 0).
            normals[i] = new VPos((float) Math.cos(angle) * 2, (float) Math.sin(angle) * 2);
        }
        this.unitNormals = normals;

        int n5 = this.points.length;
        VPos[] offsets = new VPos[n5];
        for (int i = 0; i < n5; i++) {
            float angle;
            float cosScale;

            // End points have only one adjoining segment, so they take its angle; the last point
            // uses the last segment, angles[i - 1].
            if (i == this.points.length - 1) {
                angle = this.angles[i - 1];
            } else if (i == 0) {
                angle = this.angles[0];
            } else {
                // bisector of the two adjoining segments
                double a = this.angles[i];
                float b = this.angles[i - 1];
                // Stepping back from the newer segment's angle by half the turn gives the
                // direction midway between the two segments.
                double diff = CoreUtils.normalizeAngle(a - b);
                angle = (float) CoreUtils.normalizeAngle(a - (diff / 2));
            }

            // The offset is scaled by 1/|cos(turn)| so the offset edge stays near strokeWidth from
            // both segments at a corner. The cosine floor of 0.7 caps the scale at about 1.43. For
            // example, a 30° turn gives 1/0.866 = 1.155, and a 60° turn gives 1/0.7. Only points 1
            // through points.length - 2 are scaled; the rest use 1.
            if (1 <= i && i <= this.angles.length - 1) {
                float cosDelta = Math.abs((float) Math.cos(this.angleDeltas[i - 1]));
                if (cosDelta < 0.7f) {
                    cosDelta = 0.7f;
                }
                cosScale = 1 / cosDelta;
            } else {
                cosScale = 1.0f;
            }
            VPos base = this.points[i];
            // Because cos(angle - pi/2) = sin(angle) and sin(angle - pi/2) = -cos(angle), the
            // shift is strokeWidth * cosScale * (-sin, cos). Example: at an end point of a segment
            // at angle 0 with strokeWidth 10, the point moves by (0, 10).
            double phase = angle - (float) 1.5707964f;
            offsets[i] = base.add(
                    -strokeWidth * cosScale * (float) Math.cos(phase),
                    -strokeWidth * cosScale * (float) Math.sin(phase)
            );
        }
        this.controlOffsets = offsets;
    }

    // Clamps an angle to [-pi/2, pi/2]
    public static float clampAngle(float angle) {
        // Callers halve the result, so each curve's angle offset stays within [-pi/4, pi/4].
        // Example: a turn of 2.0 clamps to about 1.571, which gives an offset of about 0.785.
        double d = angle;
        if (d >= 0.0) {
            if (d > 1.5707963267948966) {
                d = 1.5707963267948966;
            }
        } else if (d < -1.5707963267948966) {
            d = -1.5707963267948966;
        }
        return (float) d;
    }

    public static boolean isInRange(float angle) {
        // True for directions strictly between -3pi/4 and pi/4. The draw methods use it to choose
        // whether the depth fill follows the centre points or the offset edge. Example: angle 0 is
        // in range; pi/2 is not.
        return angle < 0.7853982f && angle > -2.3561945f;
    }

    public final void draw() {
        // Needs at least three points, because the start segment reads angleDeltas[0]. With two
        // points that array is empty and the read throws ArrayIndexOutOfBoundsException.
        int n0 = points.length - 1;

        for (int i = 0; i < n0; i++) {
            // Segments 1 through points.length - 3 have a turn at both ends. Example: with 4
            // points, segments 0 and 2 are end segments and segment 1 is inner; with 3 points,
            // both segments go to drawEndSegment.
            if (i <= points.length - 3 && i > 0) {
                // inner segment
                float diffA = angleDeltas[i];
                float diffB = angleDeltas[i - 1];
                if (Math.signum(diffA) == Math.signum(diffB)) {
                    // The curve leaves points[i] turned by minus half the previous turn and
                    // reaches points[i + 1] turned by plus half the next turn. For turns within
                    // pi/2, these match modulo 2*pi the tangents that the neighbouring curves use
                    // at the same points, so every join has one shared tangent.
                    drawSegment(i,
                            -clampAngle(angleDeltas[i - 1]) / 2,
                            clampAngle(angleDeltas[i]) / 2);
                } else {
                    drawSegment(i,
                            -clampAngle(angleDeltas[i - 1]) / 2,
                            clampAngle(angleDeltas[i]) / 2);
                }
            } else if (i == 0) {
                // start segment
                drawEndSegment(0, -clampAngle(angleDeltas[0]) / 2);
            } else {
                // end segment
                drawEndSegment(i, -clampAngle(angleDeltas[i - 1]) / 2);
            }
        }
    }

        /**
         * Draws inner segment i as cubic curves from points[i] to points[i + 1]; startOffset and
         * endOffset turn the two end tangents away from the segment direction.
         */
        public final void drawSegment(int i, float startOffset, float endOffset) {
            // control point a (in-segment direction)
            float cax = points[i].x
                    + (segmentLengths[i]
                    * (float) Math.cos(angles[i] + startOffset)) / 2f;

            // Together with cax, this places control a half the segment length from points[i].
            // Example: a horizontal segment of length 40 with zero offsets puts it 20 to the right
            // of points[i].
            float cay = points[i].y
                    + (segmentLengths[i]
                    * (float) Math.sin(angles[i] + startOffset)) / 2f;

            // control point b (turning toward next segment)
            float cbx = points[i + 1].x
                    + (segmentLengths[i]
                    * (float) Math.cos(angles[i] + (float) Math.PI + endOffset)) / 2f;

            // Adding pi aims control b back from points[i + 1] toward points[i]; in the same
            // example it sits 20 to the left of points[i + 1].
            float cby = points[i + 1].y
                    + (segmentLengths[i]
                    * (float) Math.sin(angles[i] + (float) Math.PI + endOffset)) / 2f;

            // normal offset for the ribbon width
            float offsetX = -strokeWidth * (float) Math.cos(angles[i] - (float) Math.PI / 2f);
            // With offsetX, this is strokeWidth * (-sin, cos) of the segment angle: the same side
            // as controlOffsets but without the corner scale. It moves the controls of the curve
            // on the offset side.
            float offsetY = -strokeWidth * (float) Math.sin(angles[i] - (float) Math.PI / 2f);

            // getOrNull yields null for an index outside unitNormals, and ZERO is then used.
            VPos normalOffset = (VPos) ArraysKt.getOrNull(unitNormals, i);
            if (normalOffset == null) normalOffset = ZERO;

            VPos pointA = points[i];
            VPos pointB = points[i + 1];
            VPos curveA = controlOffsets[i];
            VPos curveB = controlOffsets[i + 1];

            // When this is true, the depth fill follows the centre points. Otherwise it follows
            // the offset edge in controlOffsets, with its controls moved by offsetX and offsetY to
            // match.
            boolean reverseFill = isInRange(angles[i]);

            VPos normalOffsetFlip = (VPos) ArraysKt.getOrNull(unitNormals, i);
            if (normalOffsetFlip == null) normalOffsetFlip = ZERO;

            // ------------------ Fill (internal path) ------------------
            if (fillEnabled) {
                // select anchor points and control offsets based on fill type
                VPos startA = reverseFill ? pointA : curveA;
                VPos startB = reverseFill ? pointB : curveB;
                // Fill path: start → A’
                path.rewind();
                // The fill loop runs along the edge, steps by -thickness on both axes, follows the
                // shifted curve, crosses back, and returns along the unshifted curve.
                path.moveTo(startA.x - normalOffsetFlip.x, startA.y - normalOffsetFlip.y);

                path.lineTo(
                        startA.x - thickness - normalOffsetFlip.x,
                        startA.y - thickness - normalOffsetFlip.y
                );

                // Example: a thickness of 6 moves every point of the shifted copy by (-6, -6).
                float offset = -thickness + 0f;

                float offJoinX = offset + (reverseFill ? 0f : offsetX);
                float offJoinY = offset + (reverseFill ? 0f : offsetY);

                float ctrlX_a = cax + offJoinX;
                float ctrlY_a = cay + offJoinY;
                float ctrlX_b = cbx + offJoinX;
                float ctrlY_b = cby + offJoinY;
                VPos endB = reverseFill ? points[i + 1] : startB;
                float endX = endB.x + offset + normalOffset.x;
                float endY = endB.y + offset + normalOffset.y;

                path.cubicTo(ctrlX_a, ctrlY_a, ctrlX_b, ctrlY_b, endX, endY);
                // back to B’
                path.lineTo(
                        startB.x + normalOffsetFlip.x,
                        startB.y + normalOffsetFlip.y
                );

                // Fill path: curve back to A’
                float offRevX = (reverseFill ? 0f : offsetX);
                float offRevY = (reverseFill ? 0f : offsetY);
                float backCtrlX_a = cbx + offRevX;
                float backCtrlY_a = cby + offRevY;
                float backCtrlX_b = cax + offRevX;
                float backCtrlY_b = cay + offRevY;
                VPos startA2 = reverseFill ? pointA : curveA;
                float finalX = startA2.x + 0f - normalOffset.x;
                float finalY = startA2.y + 0f - normalOffset.y;

                path.cubicTo(backCtrlX_a, backCtrlY_a, backCtrlX_b, backCtrlY_b, finalX, finalY);

                // draw filled ribbon
                canvas.drawPath(path, createPaint(i, true));

                // ------------------ Outline for fill ------------------
                if (outlineEnabled) {
                    // outline along left edge
                    path.rewind();
                    // Only the shifted edge is stroked, so the fill's cross lines at the segment
                    // ends get no outline.
                    path.moveTo(startA.x - thickness,
                            startA.y - thickness
                    );

                    float leftOffX = offset + (reverseFill ? 0f : offsetX);
                    float leftOffY = offset + (reverseFill ? 0f : offsetY);
                    float leftCtrlX_a = cax + leftOffX;
                    float leftCtrlY_a = cay + leftOffY;
                    float leftCtrlX_b = cbx + leftOffX;
                    float leftCtrlY_b = cby + leftOffY;
                    VPos curEnd = reverseFill ? points[i + 1] : curveB;
                    path.cubicTo(leftCtrlX_a, leftCtrlY_a,
                            leftCtrlX_b, leftCtrlY_b,
                            curEnd.x + offset + normalOffset.x, curEnd.y + offset + normalOffset.y
                    );
                    canvas.drawPath(path, ShapeDrawer.strokePaint);
                }
            }

            // ------------------ Inlay (main ribbon) ------------------
            // Inlay path: start → B
            path.rewind();
            // The body loop runs along the centre curve to points[i + 1], across to the offset
            // point, back along the offset curve, and across to the start.
            path.moveTo(pointA.x, pointA.y);

            float offset = 0f;

            path.cubicTo(
                    cax + offset, cay + offset,
                    cbx + offset, cby + offset,
                    points[i + 1].x + offset + normalOffset.x,
                    points[i + 1].y + offset + normalOffset.y
            );
            // back to B’
            path.lineTo(curveB.x,
                    curveB.y
            );

            // Inlay path: curve back B’ → A’
            float backJoinX = offset + offsetX;
            float backJoinY = offset + offsetY;
            // The return curve reverses the control order and moves both controls by the
            // perpendicular offset, so it runs beside the centre curve on the offset side.
            path.cubicTo(
                    cbx + backJoinX, cby + backJoinY,
                    cax + backJoinX, cay + backJoinY,
                    curveA.x + offset - normalOffset.x,
                    curveA.y + offset - normalOffset.y
            );
            // back to A
            path.lineTo(pointA.x, pointA.y
            );

            // draw inlay ribbon
            canvas.drawPath(path, createPaint(i, false));

        // ------------------ Outline for inlay ------------------
            if (outlineEnabled) {
                // outline along its left edge
                path.rewind();
                // Each long edge is stroked as its own open path, leaving the two cross lines of
                // the body unstroked.
                path.moveTo(pointA.x,
                        pointA.y
                );
                path.cubicTo(cax + offset, cay + offset, cbx + offset, cby + offset, points[i + 1].x + offset + normalOffset.x,
                        points[i + 1].y + offset + normalOffset.y
                );
                canvas.drawPath(path, ShapeDrawer.strokePaint);
            // outline along its right edge
            path.rewind();
            path.moveTo(curveB.x, curveB.y);

            float ctrlJoinX = offset + offsetX;
            float ctrlJoinY = offset + offsetY;
                    path.cubicTo(
                    cbx + ctrlJoinX, cby + ctrlJoinY,
                    cax + ctrlJoinX, cay + ctrlJoinY,
                    curveA.x + offset - normalOffset.x,
                    curveA.y + offset - normalOffset.y
            );
                canvas.drawPath(path, ShapeDrawer.strokePaint);
        }
    }

    /**
     * Draws the first or last segment with quadratic curves, whose single control is placed from
     * points[segmentIndex] at angleOffset, then draws the end cap.
     */
    public final void drawEndSegment(int segmentIndex, float angleOffset) {
        // 1 marks the first segment, whose cap sits at its start point; 0 marks the last segment,
        // capped at its far point.
        int cornerIndex = (segmentIndex == 0) ? 1 : 0;

        // Control-point distance: half the segment length, stretched by the angle offset
        float halfLength = segmentLengths[segmentIndex] / Math.abs((float) Math.cos(angleOffset)) / 2;

        // compute control points
        float ctrlX_a = points[segmentIndex].x
                + halfLength * (float) Math.cos(angles[segmentIndex] + angleOffset);

        // Dividing by |cos(angleOffset)| places the control so that the tangent reaching the far
        // point is turned by -angleOffset. For the first segment, that is the direction the next
        // curve starts on. Example: length 40 and an offset of pi/6 give 40 / 0.866 / 2 ≈ 23.1
        // instead of 20. Because the offset is within pi/4, the divisor is at least about 0.707.
        float ctrlY_a = points[segmentIndex].y
                + halfLength * (float) Math.sin(angles[segmentIndex] + angleOffset);

        // normal offset for the ribbon width perpendicular to segment
        float offsetX = (-strokeWidth) * (float) Math.cos(angles[segmentIndex] - (float) Math.PI / 2f);
        // strokeWidth * (-sin, cos) of the segment angle, the same perpendicular shift that
        // drawSegment uses.
        float offsetY = (-strokeWidth) * (float) Math.sin(angles[segmentIndex] - (float) Math.PI / 2f);

        // anchors and control offsets
        VPos pointA = points[segmentIndex];
        VPos pointB = points[segmentIndex + 1];
        VPos curveA = controlOffsets[segmentIndex];
        VPos curveB = controlOffsets[segmentIndex + 1];

        // determine fill mode
        boolean reverseFill = isInRange(angles[segmentIndex]);

        VPos normalOffset = (VPos) ArraysKt.getOrNull(unitNormals, segmentIndex);
        if (normalOffset == null) normalOffset = ZERO;

        // adjust anchors for reverse fill
        VPos anchorA = reverseFill ? pointA : curveA;
        VPos anchorB = reverseFill ? pointB : curveB;

        // ------------------ Fill (main ribbon quad) ------------------
        if (fillEnabled) {
            // Fill path: start at anchorA
            path.rewind();
            // Same loop shape as the fill in drawSegment, but with one quadratic control in place
            // of two cubic ones.
            path.moveTo(anchorA.x - normalOffset.x, anchorA.y - normalOffset.y);
            path.lineTo(
                    anchorA.x - thickness - normalOffset.x,
                    anchorA.y - thickness - normalOffset.y
            );

            // On the offset-edge fill, the control also moves across by offsetX and offsetY, so
            // that curve lies on the offset side.
            float offsetFill = -thickness + (reverseFill ? 0f : offsetX);
            float offsetFillY = -thickness + (reverseFill ? 0f : offsetY);
            float fillCtrlX = ctrlX_a + offsetFill;
            float fillCtrlY = ctrlY_a + offsetFillY;

            VPos fillEnd = reverseFill ? points[segmentIndex + 1] : curveB;
            float fillEndX = fillEnd.x + -thickness;
            float fillEndY = fillEnd.y + -thickness;
            path.quadTo(
                    fillCtrlX,
                    fillCtrlY,
                    fillEndX,
                    fillEndY
            );

            path.lineTo(anchorB.x + normalOffset.x, anchorB.y + normalOffset.y);

            // complete fill quad: back to start
            offsetFill = 0f + (reverseFill ? 0f : offsetX);
            offsetFillY = 0f + (reverseFill ? 0f : offsetY);

            float backCtrlX = ctrlX_a + offsetFill;
            float backCtrlY = ctrlY_a + offsetFillY;
            float backEndX = anchorA.x + 0f;
            float backEndY = anchorA.y + 0f;
            // The loop ends on anchorA rather than on anchorA - normalOffset, where it began;
            // drawPath fills the contour as if it were closed.
            path.quadTo(
                    backCtrlX,
                    backCtrlY,
                    backEndX,
                    backEndY
            );

            // The depth fill passes true to createPaint; the body and the cap below pass false.
            canvas.drawPath(path, createPaint(segmentIndex, true));

            // ------------------ Outline for fill ------------------
            if (outlineEnabled) {
                path.rewind();
                path.moveTo(
                        anchorA.x - thickness,
                        anchorA.y - thickness
                );

                float outlineOffsetLeft = -thickness + (reverseFill ? 0f : offsetX);
                float outlineOffsetRight = -thickness + (reverseFill ? 0f : offsetY);
                float outlineCtrlX = ctrlX_a + outlineOffsetLeft;
                float outlineCtrlY = ctrlY_a + outlineOffsetRight;

                VPos outlineEnd = reverseFill ? points[segmentIndex + 1] : curveB;
                float outlineEndX = outlineEnd.x + -thickness;
                float outlineEndY = outlineEnd.y + -thickness;
                path.quadTo(
                        outlineCtrlX,
                        outlineCtrlY,
                        outlineEndX,
                        outlineEndY
                );

                canvas.drawPath(path, ShapeDrawer.strokePaint);
            }
        }

        // ------------------ Inlay (main ribbon) ------------------
        path.rewind();
        // The body loop runs along the centre curve to pointB, across to curveB, back along the
        // offset curve to curveA, and across to pointA.
        path.moveTo(pointA.x, pointA.y);

        float inlayCtrlX = ctrlX_a + 0f;
        float inlayCtrlY = ctrlY_a + 0f;
        path.quadTo(inlayCtrlX, inlayCtrlY, pointB.x + 0f, pointB.y + 0f);

        path.lineTo(curveB.x, curveB.y);

        // The return curve uses the same control moved across by the perpendicular offset.
        float backInlayCtrlX = ctrlX_a + (0f + offsetX);
        float backInlayCtrlY = ctrlY_a + (0f + offsetY);
        path.quadTo(backInlayCtrlX, backInlayCtrlY, curveA.x + 0f, curveA.y + 0f);

        path.lineTo(pointA.x, pointA.y);

        canvas.drawPath(path, createPaint(segmentIndex, false));

        // ------------------ Outline for inlay ------------------
        if (outlineEnabled) {
            path.rewind();
            path.moveTo(pointA.x, pointA.y);
            path.quadTo(inlayCtrlX, inlayCtrlY, pointB.x + 0f, pointB.y + 0f);
            canvas.drawPath(path, ShapeDrawer.strokePaint);

            path.rewind();
            path.moveTo(curveB.x, curveB.y);
            path.quadTo(backInlayCtrlX, backInlayCtrlY, curveA.x + 0f, curveA.y + 0f);
            canvas.drawPath(path, ShapeDrawer.strokePaint);
        }

        // ------------------ End cap at the ribbon's outer end ------------------
        if (fillEnabled) {
            float angle = angles[segmentIndex];
            // For the first segment, the cap is filled when its angle is strictly between -pi/4
            // and 3pi/4; for the last segment, the test is inverted. Example: at angle 0, a first
            // segment gets a filled cap at its start, while a last segment gets only cap lines,
            // and only when outlines are on.
            boolean drawTriangle =
                    (cornerIndex != 0)
                            ^ !(angle > -0.7853982f && angle < 2.3561945f);

            if (drawTriangle) {
                // Draw the filled cap
                path.rewind();
                // The cap has four corners: the end point, that point moved across by the offset,
                // and both of those moved by -thickness on each axis.
                VPos triangle = points[cornerIndex != 0 ? segmentIndex : segmentIndex + 1];
                path.moveTo(triangle.x, triangle.y);
                // rLineTo is relative, so this reaches the end point plus (offsetX, offsetY).
                path.rLineTo(offsetX, offsetY);

                float triX = triangle.x - thickness;
                float triY = triangle.y - thickness;
                path.lineTo(offsetX + triX, offsetY + triY);
                path.lineTo(triX, triY);
                path.lineTo(triangle.x, triangle.y);

                canvas.drawPath(path, createPaint(segmentIndex, false));

                if (outlineEnabled) {
                    // Also draw the cap outline
                    canvas.drawPath(path, ShapeDrawer.strokePaint);
                }
            } else if (outlineEnabled) {
                // Only outline the cap with straight lines
                VPos cachedTarget = points[cornerIndex != 0 ? segmentIndex : segmentIndex + 1];

                // With outlines only, the depth line starts at the end point when isInRange holds
                // and at the offset corner otherwise; the line across the end is drawn in both
                // cases.
                if (isInRange(angle)) {
                    canvas.drawLine(cachedTarget.x, cachedTarget.y, cachedTarget.x - thickness, cachedTarget.y - thickness, ShapeDrawer.strokePaint);
                } else {
                    float midX = cachedTarget.x + offsetX;
                    float midY = cachedTarget.y + offsetY;
                    canvas.drawLine(midX, midY, cachedTarget.x - thickness + offsetX, cachedTarget.y - thickness + offsetY, ShapeDrawer.strokePaint);
                }

                canvas.drawLine(cachedTarget.x, cachedTarget.y, cachedTarget.x + offsetX, cachedTarget.y + offsetY, ShapeDrawer.strokePaint);
            }
        }
    }

    public final Paint createPaint(final int segmentIndex, final boolean forwardFill) {
        // Each call builds a new Paint: an anti-aliased fill, the optional colour matrix as a
        // filter, and a tile shader over texture. GraphicsUtils builds that shader from a
        // SignInStarter holding this renderer, the segment index and the fill flag.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // A null colorMatrix leaves the paint with no colour filter.
        paint.setColorFilter(colorMatrix != null ? new ColorMatrixColorFilter(colorMatrix) : null);
        paint.setShader(GraphicsUtils.createTileShader(texture,
                new SignInStarter(this, segmentIndex, forwardFill)));
        return paint;
    }
}
