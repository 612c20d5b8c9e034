package geom;

/**
 * Subtype of Vector with no extra members, implemented by CartesianVector and MutableVector.
 */
public interface Vector2 extends Vector {
}
