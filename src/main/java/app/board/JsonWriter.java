package app.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.solderio.global.Globals;
import com.solderio.global.ScreenPoint;
import com.solderio.global.Session;
import com.solderio.global.Viewport;

import geom.Circle;
import geometry.Point;
import geometry.PolarVector;
import geometry.PolarVectorCompanion;
import geom.Polygon;
import geom.Shape;
import app.render.ShapeGroup;
import geometry.Vector2D;

import math.Angles;

import motion.Motion;
import motion.Rotating;
import motion.Still;

import records.LocalRecord;
import records.RemoteRecord;

import shapes.ShapeUtil;

import util.Extensions;
import util.Helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlinx.serialization.json.internal.StringOpsKt;

/**
 * Draws a light-cone gradient when wrapping a Session, and writes JSON text when wrapping the
 * other output type.
 */
public class JsonWriter {
    public final Object output;
    public boolean enabled;

    public JsonWriter(L0.a_2 output) {
        this.output = output;
        enabled = true;
    }

    /**
     * The enabled flag starts false here, so the first arc drawn through this writer uses the
     * disabled look.
     */
    public JsonWriter(Session output) {
        this.output = output;
    }

    /**
     * Enabled only when the remote version string sorts after the local one: a lexicographic
     * String compare, so "10" sorts before "9".
     */
    public JsonWriter(LocalRecord local, RemoteRecord remote) {
        output = Extensions.toList(local.info.data.entries().plus(remote.data.entries()));
        String currentVersion = local.info.version;
        enabled = remote.version.compareTo(currentVersion) > 0;
    }

    /**
     * Requires output to be a Session and the shape to yield at least one point. With no points,
     * shortest stays null and reading its length fails.
     */
    public void drawGradientArc(Canvas canvas, Placement placement, Viewport viewport) {
        Shape shape = placement.shape;
        Point center = shape.center();
        Point origin = placement.origin;
        Vector2D toCenter = origin.vectorTo(center);
        Vector2D centerDirection = origin.vectorTo(shape.center());
        double centerAngle = centerDirection.angle();
        Motion motion = placement.motion;
        boolean rotating = motion instanceof Rotating;
        Session session = (Session) this.output;
        Object shortest = null;
        Iterable points;
        // Rotating shapes shift their points by the speed mapped to a world offset. Still shapes
        // use no shift. Any other motion throws.
        if (rotating) {
            points = buildPoints(shape, session.viewport.toWorldOffset(CollectionsKt.first(((Rotating) motion).speed())));
        } else {
            if (!(motion instanceof Still)) {
                throw new NoWhenBranchMatchedException();
            }
            points = buildPoints(shape, 0.0);
        }
        ArrayList directions = new ArrayList<>(10);
        for (Point point : (Iterable<Point>) points) {
            directions.add(origin.vectorTo(point));
        }

        // direction with the largest turn from the centre direction
        Iterator iterator = directions.iterator();
        Object widest;
        if (!iterator.hasNext()) {
            widest = null;
        } else {
            widest = iterator.next();
            if (iterator.hasNext()) {
                double best = Angles.normalize(((PolarVector) widest).angle() - centerAngle);
                do {
                    Object candidate = iterator.next();
                    double turn = Angles.normalize(((PolarVector) candidate).angle() - centerAngle);
                    // A strict compare keeps the earliest of equal turns.
                    if (Double.compare(best, turn) < 0) {
                        best = turn;
                        widest = candidate;
                    }
                } while (iterator.hasNext());
            }
        }
        PolarVector widestDirection = (PolarVector) widest;

        // direction with the smallest turn from the centre direction
        Iterator iterator1 = directions.iterator();
        Object narrowest;
        if (!iterator1.hasNext()) {
            narrowest = null;
        } else {
            narrowest = iterator1.next();
            if (iterator1.hasNext()) {
                double best = Angles.normalize(((PolarVector) narrowest).angle() - centerAngle);
                do {
                    Object candidate = iterator1.next();
                    double turn = Angles.normalize(((PolarVector) candidate).angle() - centerAngle);
                    if (Double.compare(best, turn) > 0) {
                        best = turn;
                        narrowest = candidate;
                    }
                } while (iterator1.hasNext());
            }
        }
        PolarVector narrowestDirection = (PolarVector) narrowest;

        // shortest direction
        Iterator iterator2 = directions.iterator();
        if (iterator2.hasNext()) {
            shortest = iterator2.next();
            if (iterator2.hasNext()) {
                double length = ((PolarVector) shortest).getValue();
                do {
                    Object candidate = iterator2.next();
                    double candidateLength = ((PolarVector) candidate).getValue();
                    if (Double.compare(length, candidateLength) > 0) {
                        shortest = candidate;
                        length = candidateLength;
                    }
                } while (iterator2.hasNext());
            }
        }
        // The cone's gradient runs along the centre direction for the distance of the closest
        // point.
        double reach = ((PolarVector) shortest).getValue();
        double widestTurn = Angles.normalize(widestDirection.angle() - centerDirection.angle());
        double narrowestTurn = Angles.normalize(narrowestDirection.angle() - centerDirection.angle());
        // Each edge keeps its own length but is rebuilt by rotating the centre vector through its
        // turn.
        Point widestEdge = origin.plus(Helpers.rotate(toCenter, widestTurn).scaledTo(widestDirection.getValue()));
        Point narrowestEdge = origin.plus(Helpers.rotate(toCenter, narrowestTurn).scaledTo(narrowestDirection.getValue()));
        Point gradientEnd = origin.plus(Extensions.scaleTo(toCenter, reach));

        // The path and paint are shared, so both are reset before each use.
        Path path = Globals.path;
        path.reset();
        ScreenPoint start = viewport.toScreen(origin);
        path.moveTo(start.x, start.y);
        ScreenPoint first = viewport.toScreen(widestEdge);
        path.lineTo(first.x, first.y);
        ScreenPoint second = viewport.toScreen(narrowestEdge);
        path.lineTo(second.x, second.y);
        ScreenPoint back = viewport.toScreen(origin);
        path.lineTo(back.x, back.y);

        Paint paint = Globals.paint;
        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        double widestAbs = Math.abs(widestTurn);
        // Openness falls as the cone widens. Turns of 0.3 and 0.2 give 1 - 0.5/(π/2) ≈ 0.68.
        double openness = 1.0 - (Math.abs(narrowestTurn) + widestAbs) / 1.5707963267948966;
        // 0.68 gives (int)(0.68*460)+40 = 352, clamped to 210. A turn sum of 1.2 gives 108+40 =
        // 148. The result always lies in 70..210.
        int alpha = (int) ((float) (openness < 0.0 ? 0.0 : openness) * 460) + 40;
        if (alpha > 210) {
            alpha = 210;
        }
        if (alpha < 70) {
            alpha = 70;
        }
        // When disabled, alpha is raised by 45 (at most 255) and the spread jitters randomly.
        boolean wasEnabled = this.enabled;
        if (!wasEnabled) {
            alpha += 45;
        }
        float jitter = wasEnabled ? 0.5F : (float) Math.random();
        int argb = Color.argb(255, 255, 245, 115);
        int[] colors = new int[40];
        float[] positions = new float[40];
        double shift = viewport.toScreenLength(session.unit * 0.023F) / reach;
        // The first and last stops are fully transparent. Alpha peaks at stop 1 and fades linearly
        // towards stop 39.
        colors[0] = Globals.withAlpha(argb, 0);
        positions[0] = 0.0F;
        float spread = jitter * 0.2F + 0.5F;
        for (int index = 1; index < 40; index++) {
            colors[index] = Globals.withAlpha(argb, (39 - index) * alpha / 40);
            // With spread 0.6 and no shift, stops run from 0.03 to 0.6. CLAMP keeps the last,
            // transparent colour beyond that.
            positions[index] = (index + 1) * spread / 40 + (float) shift;
        }
        paint.setShader(new LinearGradient(viewport.toScreenX(origin.x), viewport.toScreenY(origin.y),
                viewport.toScreenX(gradientEnd.x), viewport.toScreenY(gradientEnd.y),
                colors, positions, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        // The disabled look lasts for a single draw.
        this.enabled = true;
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public void writeByte(byte value) {
        ((L0.a_2) output).i(String.valueOf((long) value));
    }

    public void writeChar(char c) {
        L0.a_2 writer = (L0.a_2) output;
        writer.c(writer.b, 1);
        ((char[]) writer.c)[writer.b++] = c;
    }

    public void writeInt(int i) {
        ((L0.a_2) output).i(String.valueOf((long) i));
    }

    public void writeLong(long l) {
        ((L0.a_2) output).i(String.valueOf(l));
    }

    public void writeRaw(String raw) {
        ((L0.a_2) output).i(raw);
    }

    public void writeShort(short s) {
        ((L0.a_2) output).i(String.valueOf((long) s));
    }

    /**
     * The opening quote and the whole text are copied first. When no character is marked in the
     * table, only the closing quote is appended.
     */
    public void writeString(String str) {
        L0.a_2 writer = (L0.a_2) output;
        int needed = str.length() + 2;
        writer.c(writer.b, needed);
        char[] out = (char[]) writer.c;
        int start = writer.b;
        int from = start + 1;
        out[start] = '"';
        int length = str.length();
        str.getChars(0, length, out, from);
        int end = length + from;
        for (int ptr = from; ptr < end; ptr++) {
            char ch = out[ptr];
            byte[] markers = StringOpsKt.getESCAPE_MARKERS();
            // Characters beyond the table length never need escaping.
            if (ch < markers.length && markers[ch] != 0) {
                // needs escaping: rewrite from the first character that needs it
                int textLength = str.length();
                // From the first marked character on, the rest of the string is rewritten over the
                // copy. The unmarked prefix stays as it is.
                for (int index = ptr - from; index < textLength; index++) {
                    writer.c(ptr, 2);
                    char current = str.charAt(index);
                    byte[] escapeMarkers = StringOpsKt.getESCAPE_MARKERS();
                    int next;
                    if (current < escapeMarkers.length) {
                        byte marker = escapeMarkers[current];
                        if (marker != 0) {
                            // A marker of 1 means the replacement string sits at the same index of
                            // the parallel table.
                            if (marker == 1) {
                                String escape = StringOpsKt.getESCAPE_STRINGS()[current];
                                writer.c(ptr, escape.length());
                                char[] buffer = (char[]) writer.c;
                                escape.getChars(0, escape.length(), buffer, ptr);
                                ptr = writer.b = escape.length() + ptr;
                                continue;
                            }
                            // Any other nonzero marker is written as a backslash followed by the
                            // marker value as a char.
                            char[] buffer = (char[]) writer.c;
                            buffer[ptr] = '\\';
                            buffer[ptr + 1] = (char) marker;
                            ptr += 2;
                            writer.b = ptr;
                            continue;
                        }
                        char[] buffer = (char[]) writer.c;
                        next = ptr + 1;
                        buffer[ptr] = current;
                    } else {
                        char[] buffer = (char[]) writer.c;
                        next = ptr + 1;
                        buffer[ptr] = current;
                    }
                    ptr = next;
                }
                writer.c(ptr, 1);
                ((char[]) writer.c)[ptr] = '"';
                writer.b = ptr + 1;
                return;
            }
        }
        // Fast path: nothing needed escaping.
        out[end] = '"';
        writer.b = end + 1;
    }

    /**
     * Polygons add a copy of every vertex moved by (-offset, +offset). Circles ignore the offset.
     * Groups concatenate their parts' points recursively.
     */
    public List buildPoints(Shape shape, double offset) {
        if (shape instanceof Polygon) {
            List vertices = ((Polygon) shape).vertices();
            ArrayList shifted = new ArrayList<>(10);
            for (Point vertex : (Iterable<Point>) vertices) {
                shifted.add(new Point(vertex.x - offset, vertex.y + offset));
            }
            return CollectionsKt.plus((Collection) vertices, shifted);
        }
        if (shape instanceof Circle) {
            Circle circle = (Circle) shape;
            Point center = ShapeUtil.centerOf(circle);
            IntProgression range = new IntRange(-2, 2);
            ArrayList around = new ArrayList<>(10);
            Iterator iterator = range.iterator();
            while (((IntIterator) iterator).hasNext()) {
                int step = ((IntIterator) iterator).nextInt();
                double radius = ((Circle) shape).radius;
                double angle = step / 2 * 3.141592653589793;
                around.add(center.plus(PolarVectorCompanion.fromPolar(radius, angle)));
            }
            ArrayList rotated = new ArrayList<>(10);
            for (Point point : (ArrayList<Point>) around) {
                Viewport viewport = ((Session) output).viewport;
                // Circle points are turned against the viewport rotation. This needs output to be
                // a Session.
                rotated.add(point.rotate(-viewport.rotation));
            }
            return rotated;
        }
        // Any other shape type is rejected, with its text as the message.
        if (!(shape instanceof ShapeGroup)) {
            throw new IllegalStateException(String.valueOf(shape));
        }
        Iterable parts = (Iterable) ((ShapeGroup) shape).shapes;
        ArrayList result = new ArrayList<>();
        for (Shape part : (Iterable<Shape>) parts) {
            CollectionsKt.addAll(result, buildPoints(part, offset));
        }
        return result;
    }

    public void flushState() {}

    public void clearState() {}
}
