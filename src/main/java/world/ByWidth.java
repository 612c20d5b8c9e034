package world;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class ByWidth extends Shape {
    public static final ByWidthCompanion Companion = new ByWidthCompanion();
    public final double width;

    public ByWidth(double width) {
        super();
        this.width = width;
    }

    // Used by the deserializer; seen is the bitmask of the decoded fields.
    public ByWidth(int seen, double width) {
        super();
        // zWidth is required: without bit 0, this constructor never returns.
        if ((seen & 0x1) != 1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, ByWidthSerializer.descriptor);
            throw null;
        }
        this.width = width;
    }

}
