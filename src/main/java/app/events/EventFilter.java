package app.events;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import physics.ObjectContainer;

/**
 * Task run on the simulation's container (SimulatorScheduler.runOrInline). Kind 3 takes the
 * bodies as they stand, as a list of its own, paired with no joint map: the level serializer then
 * derives the joints from the bodies (ResultCallback kind 1 saves the level from this pair).
 */
public final class EventFilter implements Function1 {
    public final int kind;

    public EventFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        ObjectContainer container = (ObjectContainer) value;
        return new Pair(new ArrayList(container.objects), null);
    }
}
