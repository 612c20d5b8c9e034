/*
 * Gives subclasses Bounded's id and range. The minimum and maximum are the x and y of the material
 * vector that each subclass supplies, so a change to that vector also changes the range.
 */
package physics;

public abstract class IdentifiedObject implements Bounded {
    public final String id;

    public IdentifiedObject(String id) {
        this.id = id;
    }

    @Override
    public double getMinValue() {
        return this.getMaterial().getX();
    }

    @Override
    public double getMaxValue() {
        return this.getMaterial().getY();
    }

    @Override
    public String getId() {
        return this.id;
    }
}
