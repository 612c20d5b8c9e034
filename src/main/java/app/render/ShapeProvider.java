/*
 * Declares one accessor returning a geom Shape for the implementing object.
 */
package app.render;

import geom.Shape;

public interface ShapeProvider {
    Shape getShape();
}
