/*
 * Combines Identifiable and ShapeProvider with a list of the group's solids.
 */
package app.render;

import java.util.List;

import physics.Solid;

public interface ShapeGroup extends Identifiable, ShapeProvider {
    List<Solid> getShapes();
}
