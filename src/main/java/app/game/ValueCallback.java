package app.game;

import com.google.firebase.database.DataSnapshot;
import app.board.DragSession2;
import app.board.MoveHandler;
import app.render.ShapeGroup;
import com.solderio.global.LevelSession;
import physics.ObjectContainer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callback whose work is picked by kind (the app's merged callback, called E1.a_2 in
 * the decompiled callers): 3 runs a no-argument action once the value has come, 4 hands the
 * online config read from the database ("config") to DispatchAction 9, 6 keeps a sound
 * stream id as the drag sound's stream, 7 keeps a sound stream id as the looped sound to stop, 10
 * takes a library group that was put back out of the world (run on the simulation's container),
 * 11 re-sorts the draw order after a board move.
 */
public final class ValueCallback implements Function1 {
    public final Object target;
    public final int kind;

    public ValueCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 3:
                ((Function0) this.target).invoke();
                return Unit.INSTANCE;
            case 4:
                // DispatchAction 9 stores the config in the settings and applies its level
                // grouping and award coefficient. A database without a config node has nothing.
                if (((DataSnapshot) value).getValue() != null) {
                    new DispatchAction(9, this.target, value).invoke();
                }
                return Unit.INSTANCE;
            case 6:
                ((PositionTracker) this.target).lastValue = (Integer) value;
                return Unit.INSTANCE;
            case 10:
                ((ObjectContainer) value).removeObjects(((ShapeGroup) ((DragSession2) this.target).shape).getShapes());
                return Unit.INSTANCE;
            case 11: {
                LevelSession session = ((MoveHandler) this.target).session;
                session.hudState.dirty = true;
                session.hudState.update(session);
                return Unit.INSTANCE;
            }
            default:
                ((SoundManager) this.target).pendingSound = (Integer) value;
                return Unit.INSTANCE;
        }
    }
}
