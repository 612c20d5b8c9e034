/*
 * Describes an identified item with a material vector, a minimum and maximum, and a current value.
 */
package physics;

import geom.Vector;

public interface Bounded {

    double getMinValue();
    double getMaxValue();

    Vector getMaterial();

    String getId();

    double value();
}
