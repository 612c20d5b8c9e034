/*
 * Requires implementers to supply a String label through getLabel.
 */
package app.cache;

public interface Describable {
    String getLabel();
}
