package physics;

/**
 * A body material: its name, density (mass per volume) and elasticity modulus, and two further
 * coefficients used by the contact model.
 */
public final class FontSpec {
    public final String name;
    public final double density;
    public final double elasticityModulus;
    public final double restitution;
    public final double damping;

    public FontSpec(String name, double density, double elasticityModulus, double restitution, double damping) {
        this.name = name;
        this.density = density;
        this.elasticityModulus = elasticityModulus;
        this.restitution = restitution;
        this.damping = damping;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
