/*
 * Moves the dragged shape so that it follows the touch when invoked with an object container. The
 * touch is converted to world coordinates through the view, and the session's path vector is the
 * offset kept between touch and shape. A shape group is translated as a whole by one shared
 * vector. A joint shape is moved, and then its endpoints are refreshed through the simulator's
 * scheduler.
 */
package app.board;

import app.motion.Simulator;
import app.render.JointShape;
import app.render.ShapeGroup;
import app.render.ShapeProvider;
import app.serial.support.CloseUtils;

import geom.CartesianVector;
import geom.Point2;
import geom.Shape;
import geom.Vector;

import physics.Solid;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class MoveApplier implements Function1 {

    public final com.solderio.global.ViewTransform view;
    public final DragSession2 source;
    public final com.solderio.global.VPos touch;
    public final MoveHandler target;

    public MoveApplier(DragSession2 source, com.solderio.global.ViewTransform view, com.solderio.global.VPos touch, MoveHandler target) {
        this.source = source;
        this.view = view;
        this.touch = touch;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        physics.ObjectContainer ctx = (physics.ObjectContainer) obj;
        DragSession2 source = this.source;
        ShapeProvider shape = source.shape;
        if (shape instanceof ShapeGroup) {
            ShapeGroup group = (ShapeGroup) shape;
            // The first solid's center anchors the group: center (2,3), touch (5,7) and path (1,1)
            // give (3,4) minus (1,1) = (2,3), so that center lands on (4,6), which is the touch
            // minus path.
            Point2 CenterP1 = ((Solid) CollectionsKt.first(group.getShapes())).getShape().getCenter();
            Vector dPath = CenterP1.vectorTo(view.screenToWorld(touch));

            CartesianVector aDi = CloseUtils.addVectors(dPath, CloseUtils.negateVector(source.path));

            java.util.List<Solid> shapes = (java.util.List<Solid>) group.getShapes();

            for (Object o1 : shapes) {
                CartesianVector trans = aDi;
                Solid solid = (Solid) o1;
                Shape shape1 = solid.getShape();
                shape1.translate(trans);
            }
        } else {
            // Any provider that is neither a group nor a joint shape throws.
            if (!(shape instanceof JointShape)) {
                throw new NoWhenBranchMatchedException();
            }
            JointShape jointShape = (JointShape) shape;
            Shape shape2 = jointShape.shape;
            Shape transform = jointShape.shape;
            Point2 center2 = transform.getCenter();

            Point2 screen = view.screenToWorld(touch);

            Vector path = source.path;

            // The target center is the world touch point minus the path offset, and the shape is
            // translated from its current center to it.
            Point2 f1 = screen.minus(path);

            Vector vector = center2.vectorTo(f1);
            shape2.translate(vector);

            MoveHandler handler = target;
            Simulator sim = handler.session.getSimulation();
            // Endpoints are refreshed after the move so that the joint ends match the shape's new
            // position.
            jointShape.updateEndpoints(sim.scheduler);
        }
        return Unit.INSTANCE;
    }
}
