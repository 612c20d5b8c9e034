/*
 * Callback run with a Unit argument that either sends a held piece back to the library or
 * re-selects it in the world, depending on mode. In mode 0, a joint is first removed from the
 * session's level objects and its endpoints are refreshed from the simulation scheduler. The
 * group's shapes, or the joint's object, are then inserted at the front of the world's library
 * list, which is laid out again, and the session's selection is cleared and the session marked
 * dirty. Any other mode updates a joint's endpoints, records the joint as a pending action,
 * selects the node and pushes a move-in-world entry onto the snapshot history.
 */
package app.board;

import android.graphics.Paint;

import app.game.NonEmptyItems;
import app.game.Payload;
import app.game.BoardView;

import app.render.JointShape;
import app.render.ShapeDrawer;
import app.render.ShapeGroup;
import app.render.ShapeProvider;

import com.solderio.global.LevelSession;
import com.solderio.global.SimulCommand;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class AddPieceAction implements Function1 {
    /**
     * Value 0 selects the return-to-library branch; every other value takes the re-select branch.
     */
    public final int mode;
    public final TouchItem node;
    public final MoveHandler board;

    public AddPieceAction(TouchItem touch, MoveHandler board, int mode) {
        this.mode = mode;
        this.node = touch;
        this.board = board;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        final Unit u;
        MoveHandler handler = this.board;
        TouchItem state = this.node;

        switch (this.mode) {
          case 0:{
                u = (Unit) obj;
                ShapeProvider node = state.node;
                boolean isJointShape = node instanceof JointShape;
                if (isJointShape) {
                    LevelSession session = handler.session;
                    // Joints are dropped from levelObjects before their endpoints are updated
                    // against the simulation world.
                    session.levelObjects = CollectionsKt.minus((Iterable) session.levelObjects, node);
                    ((JointShape) node).updateEndpoints(handler.session.getSimulation().scheduler);
                }

                Payload item;
                if (node instanceof ShapeGroup) {
                    item = new NonEmptyItems(((ShapeGroup) node).getShapes());
                } else if (isJointShape) {
                    item = ((JointShape) node).jointObj;
                } else {
                    // Only groups and joints are supported; any other node throws
                    // NoWhenBranchMatchedException.
                    throw new NoWhenBranchMatchedException();
                }

                BoardView set = handler.session.worldObjects;
                // Index 0 places the returned piece first in the library list, and relayout
                // recomputes the list's positions after the insertion.
                set.libObjects.add(0, item);
                set.relayout();
                LevelSession session = handler.session;
                // Clearing the selection first means refreshTargets and updateSelection run with
                // no node selected.
                session.select(null);
                LevelSession.markDirty(session);
                session.refreshTargets();
                session.updateSelection();
                return unit;
            }

            default:
                u = (Unit) obj;
                TouchItem touchItem = state;
                ShapeProvider shape = touchItem.node;
                Paint emptyPaint = ShapeDrawer.strokePaint;
                JointShape js = null;
                if (shape instanceof JointShape) {
                    js = (JointShape) shape;
                }
                // Non-joint nodes skip the endpoint update and pending-action record but are still
                // selected and recorded in the history.
                if (js != null) {
                    js.updateEndpoints(handler.session.getSimulation().scheduler);

                    JointShape block = js;
                    SceneUtils.recordPendingAction(handler.session, block);
                }
                handler.session.select(touchItem.node);
                handler.session.snapshotHistory.add(SimulCommand.moveInWorld);
                return unit;
        }
    }
}
