package world;

import app.game.DebugActionTask;

public abstract class Shape {
    public static final ShapeCompanion Companion;
    // Lazily created serializer, read through ShapeCompanion.
    public static final Object serializerLazy;

    static {
        Companion = new ShapeCompanion();
        // Created on first getValue through ShapeCompanion, not at class load.
        serializerLazy = z2.l_2.d0(2, new DebugActionTask(17));
    }

}
