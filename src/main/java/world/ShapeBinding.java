package world;

import physics.FixtureData;

/**
 * A group read from a scene together with the fixture that its bodies share.
 */
public final class ShapeBinding {
    public final ObjGroup group;
    public final FixtureData fixture;

    public ShapeBinding(ObjGroup group, FixtureData fixture) {
        this.group = group;
        this.fixture = fixture;
    }
}
