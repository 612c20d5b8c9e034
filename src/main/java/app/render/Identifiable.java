/*
 * Declares one method returning an int hash that identifies an object.
 */
package app.render;

public interface Identifiable {
    int stableHash();
}
