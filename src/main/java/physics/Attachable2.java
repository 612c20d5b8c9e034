/*
 * Declares a type that can report the ItemPair it belongs to.
 */
package physics;

public interface Attachable2 {
   ItemPair getOwner();
}
