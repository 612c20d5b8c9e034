/*
 * Wraps a JointLibObj with its shape and, in updateEndpoints, works out where the joint attaches
 * to solids from the scheduler's items, storing the results in two TaskHolder fields. A glue
 * circle sets its two points on either side of its centre and attaches only when exactly two
 * solids touch it. A nail circle uses its centre and the first rotating solid containing it for
 * both ends. A rectangle offsets its two corners by half its height and looks up a rotating solid
 * for each end separately. Equality and hashing use the identity of the wrapped JointLibObj.
 */
package app.render;

import app.game.PinType;
import app.motion.SimulatorScheduler;
import app.runtime.TaskHolder;
import app.util.SupportUtils;
import app.util3.Helpers;

import com.solderio.JointLibObj;

import geom.Circle;
import geom.Point2;
import geom.Rectangle;
import geom.Shape;
import geom.Vector;
import geom.Vectors;

import physics.Rotation;
import physics.Solid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.Pair;

public final class JointShape implements ShapeProvider, Identifiable {
    public final JointLibObj jointObj;

    public final Shape shape;

    /**
     * Attachment of the first point; null when no matching solid was found or updateEndpoints has
     * not run yet.
     */
    public TaskHolder startPoint;

    /**
     * Attachment of the second point; for a nail it is the same holder as startPoint.
     */
    public TaskHolder endPoint;

    public JointShape(JointLibObj jointLibObj) {
        this.jointObj = jointLibObj;
        this.shape = jointLibObj.shape();
    }

    @Override // app.render.ShapeProvider
    public final Shape getShape() {
        return this.shape;
    }

    @Override // app.render.Identifiable
    public final int stableHash() {
        // Identity hash of the wrapped object, so it agrees with equals and hashCode.
        return System.identityHashCode(this.jointObj);
    }

    public final TaskHolder getStartPoint() {
        return this.startPoint;
    }

    public final TaskHolder getEndPoint() {
        return this.endPoint;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof JointShape)) {
            return false;
        }
        // Two wrappers are equal only when they hold the very same JointLibObj instance, matching
        // hashCode.
        return ((JointShape) obj).jointObj == this.jointObj;
    }

    /**
     * Rewrites jointObj's startPoint and endPoint from the current shape, then replaces both
     * attachment fields using the items as they are at the time of the call.
     */
    public final void updateEndpoints(SimulatorScheduler simulatorScheduler) {
        Object obj;
        List items = simulatorScheduler.getItems();
        JointLibObj jointLibObj = this.jointObj;
        jointLibObj.getClass();
        Shape shape = this.shape;
        boolean isCircle = shape instanceof Circle;
        TaskHolder taskHolder = null;
        if (isCircle) {
            PinType glue = jointLibObj.type;
            PinType glue2 = PinType.glue;
            if (glue == glue2) {
                Circle glueCircle = (Circle) shape;
                glueCircle.getClass();
                Point2 point = SupportUtils.toPoint(glueCircle);
                double radius = ((Circle) shape).radius;
                // The two points are the centre shifted along x by plus and minus the radius.
                jointLibObj.startPoint = point.shiftX(radius);
                jointLibObj.endPoint = point.shiftX(-radius);
                // Glue binds exactly two solids whose shapes touch the circle
                Iterable iterable = (Iterable) items;
                ArrayList arrayList = new ArrayList();
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    Solid candidate = (Solid) item;
                    // A solid counts as touching when its shape either intersects or overlaps the
                    // circle.
                    if (Helpers.intersect(candidate.getShape(), shape) != null || Helpers.overlaps(candidate.getShape(), shape)) {
                        arrayList.add(item);
                    }
                }
                // With zero, one, or three or more touching solids, both attachment fields are
                // cleared and nothing is attached.
                if (arrayList.size() != 2) {
                    this.startPoint = null;
                    this.endPoint = null;
                    return;
                }
                Solid solid = (Solid) arrayList.get(0);
                Solid solid2 = (Solid) arrayList.get(1);
                Pair endpoints = jointLibObj.findEndpoints(solid, solid2);
                Point2 firstPoint = (Point2) endpoints.getFirst();
                Point2 secondPoint = (Point2) endpoints.getSecond();
                // If findEndpoints yields a null point, both attachments are cleared.
                if (firstPoint != null && secondPoint != null) {
                    TaskHolder firstHolder = new TaskHolder(15, (Solid) arrayList.get(0), firstPoint);
                    TaskHolder secondHolder = new TaskHolder(15, (Solid) arrayList.get(1), secondPoint);
                    this.startPoint = firstHolder;
                    this.endPoint = secondHolder;
                } else {
                    this.startPoint = null;
                    this.endPoint = null;
                }
                return;
            }
            // A circle joint that is neither glue nor nail fails here with
            // IllegalArgumentException.
            if (jointLibObj.type != PinType.nail) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Circle circle = (Circle) shape;
            circle.getClass();
            jointLibObj.startPoint = SupportUtils.toPoint(circle);
            jointLibObj.endPoint = SupportUtils.toPoint(circle).shiftX(((Circle) shape).radius);
            // Finds the first item whose type is a Rotation and whose shape contains the centre;
            // list order decides when several match.
            Iterator it2 = ((Iterable) items).iterator();
            while (true) {
                if (it2.hasNext()) {
                    obj = it2.next();
                    Solid solid3 = (Solid) obj;
                    if (solid3.getType() instanceof Rotation) {
                        if (solid3.getShape().contains(jointLibObj.startPoint)) {
                            break;
                        }
                    }
                } else {
                    obj = null;
                    break;
                }
            }
            Solid solid4 = (Solid) obj;
            if (solid4 != null) {
                taskHolder = new TaskHolder(15, solid4, jointLibObj.startPoint);
            }
            // Both ends share one holder, or both are null when no rotating solid contains the
            // centre.
            this.startPoint = taskHolder;
            this.endPoint = taskHolder;
            return;
        }
        // Any shape other than Circle or Rectangle throws IllegalStateException carrying the
        // shape's text.
        if (!(shape instanceof Rectangle)) {
            throw new IllegalStateException(shape.toString());
        }
        Rectangle rectangle = (Rectangle) shape;
        Point2 firstCorner = rectangle.firstCorner();
        double dHeight = rectangle.height() / 2;
        // Each corner is moved by a polar vector built from half the height and the angle plus a
        // quarter turn (π/2), which is perpendicular to the rectangle's angle.
        double dAngle = rectangle.getAngle() + 1.5707963267948966d;
        Vector.helpers.getClass();
        jointLibObj.startPoint = firstCorner.minus(Vectors.polar(dHeight, dAngle));
        jointLibObj.endPoint = rectangle.secondCorner().minus(Vectors.polar(rectangle.height() / 2, rectangle.getAngle() + 1.5707963267948966d));
        Iterable iterable2 = (Iterable) items;
        Iterator it3 = iterable2.iterator();
        while (true) {
            if (it3.hasNext()) {
                obj = it3.next();
                Solid solid5 = (Solid) obj;
                if (solid5.getType() instanceof Rotation) {
                    if (solid5.getShape().contains(jointLibObj.startPoint)) {
                        break;
                    }
                }
            } else {
                obj = null;
                break;
            }
        }
        Solid solid6 = (Solid) obj;
        TaskHolder taskHolder2 = solid6 != null ? new TaskHolder(15, solid6, jointLibObj.startPoint) : null;
        // This second search is independent of the first, so both ends may land on the same solid
        // or on different ones, and either end stays null when it finds none.
        Iterator it4 = iterable2.iterator();
        while (true) {
            if (it4.hasNext()) {
                obj = it4.next();
                Solid solid7 = (Solid) obj;
                if (solid7.getType() instanceof Rotation) {
                    if (solid7.getShape().contains(jointLibObj.endPoint)) {
                        break;
                    }
                }
            } else {
                obj = null;
                break;
            }
        }
        Solid solid8 = (Solid) obj;
        if (solid8 != null) {
            taskHolder = new TaskHolder(15, solid8, jointLibObj.endPoint);
        }
        this.startPoint = taskHolder2;
        this.endPoint = taskHolder;
    }

    @Override
    public final int hashCode() {
        // Matches equals, using the identity of the wrapped object rather than this wrapper.
        return System.identityHashCode(this.jointObj);
    }

    @Override
    public final String toString() {
        return "JShape(" + System.identityHashCode(this.jointObj) + ")";
    }
}
