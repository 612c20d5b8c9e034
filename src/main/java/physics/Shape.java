package physics;

/**
 * A scene force value: a collision restitution (CollisionRestitution) or a vector (ShapeHolder).
 */
public abstract sealed class Shape permits CollisionRestitution, ShapeHolder {
}
