/*
 * Runs one game-state action chosen by an integer kind on the captured delegate. Kinds 0 to 2
 * reset the scene of the simulator host's session, kind 3 marks the simulator idle and not
 * started, and any other kind starts a level through a LevelSession's world list.
 */
package app.game;

import app.hint.AnimatedItem;
import app.imagecache.LevelList;
import app.motion.Simulator;
import com.solderio.global.LevelSession;
import physics.ObjectContainer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TaskDispatcher implements Function1 {
    public final Object delegate;

    public TaskDispatcher(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public final int kind;

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                // Kinds 0 and 1 ignore the argument, so any value, including null, is accepted.
                LevelSession session = ((Simulator) this.delegate).host.gameStore;
                session.resetScene(false);
                return Unit.INSTANCE;
            }
            case 1: {
                LevelSession session = ((Simulator) this.delegate).host.gameStore;
                session.resetScene(false);
                return Unit.INSTANCE;
            }
            case 2: {
                // The cast makes kind 2 throw ClassCastException for a non-Unit argument; null
                // passes.
                Unit x = (Unit) value;
                LevelSession session = ((Simulator) this.delegate).host.gameStore;
                session.resetScene(false);
                Unit unit = Unit.INSTANCE;
                return unit;
            }
            case 3: {
                // A non-null argument of another type throws here, before idle and isStarted
                // change.
                ObjectContainer pool = (ObjectContainer) value;
                Simulator simulator = (Simulator) this.delegate;
                simulator.idle = true;
                simulator.isStarted = false;
                Unit unit = Unit.INSTANCE;
                return unit;
            }
            default: {
                AnimatedItem hint = (AnimatedItem) value;
                // Default kinds need a LevelSession delegate rather than a Simulator, and an
                // AnimatedItem or null argument.
                LevelSession session = (LevelSession) this.delegate;
                LevelList list = session.host.worldList;
                list.startLevel(true);
                Unit unit = Unit.INSTANCE;
                return unit;
            }
        }
    }
}
