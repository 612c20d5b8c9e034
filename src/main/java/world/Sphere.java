/*
 * A Shape subtype with no fields, encoded by SphereSerializer as an empty "sphere" structure.
 */
package world;

public final class Sphere extends Shape {
    public static final SphereCompanion Companion = new SphereCompanion();
}
