/*
 * Shape subtype carrying a weight and a RestitVal restitution, both set once at construction.
 */
package physics;

public final class CollisionRestitution extends Shape {
    public final double weight;
    public final RestitVal restitution;

    public CollisionRestitution(double weight, RestitVal restitution) {
        super();
        this.weight = weight;
        this.restitution = restitution;
    }
}
