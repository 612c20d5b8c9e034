package physics;

import geom.Shape;
import java.util.ArrayList;
import java.util.List;
import app.util2.CoreUtils;

/**
 * Common view of a simulated body; getSelf returns the concrete Particle, and copy builds a new
 * one with the given fixture, id, type, shape and material.
 */
public interface Solid {
    Particle getSelf();

    Object getUserData();

    boolean isDynamic();

    double getWidth();

    List<? extends Joint> getPairs();

    SoftDeform getSoftDeform();

    FontSpec getMaterial();

    long getId();

    void setUserData(Object userData);

    FixtureData getFixture();

    double getMass();

    Particle copy(FixtureData fixtureData, long id, CoreUtils coreUtils, Shape shape, FontSpec fontSpec);

    Shape getShape();

    ArrayList getOrdered();

    boolean isFixed();

    CoreUtils getType();

    /** The body's outline, whose extent callers read as its bounds. */
    default Shape bounds() {
        return getShape();
    }

    /** getPairs(), as the freeze check names the body's joints. */
    default List<? extends Joint> getJoints() {
        return getPairs();
    }
}
