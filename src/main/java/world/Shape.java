package world;

import app.game.DebugActionTask;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public abstract class Shape {
    public static final ShapeCompanion Companion;
    // Lazily created serializer, read through ShapeCompanion.
    public static final Object serializerLazy;

    static {
        Companion = new ShapeCompanion();
        // Created on first getValue through ShapeCompanion, not at class load.
        serializerLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new DebugActionTask(17));
    }

}
