/*
 * Something fixed to a Solid that reports its own angle and world position.
 */
package physics;

import geom.Point2;

public interface Attachable {
    Solid getSolid();

    double getAngle();

    Point2 getPosition();
}
