/*
 * Read access to a joint's links, pivot, two attached ends, length, id and parameters.
 */
package physics;

import geom.Point2;
import java.util.List;

public interface Joint {
    List getLinks();

    Point2 getPivot();

    Attachable getFirstAnchor();

    Attachable getSecondAnchor();

    double getLength();

    String getId();

    JointParams getParams();
}
