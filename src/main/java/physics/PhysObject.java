/*
 * Marker interface that combines Container and Attachable2 into one type and adds no members.
 */
package physics;

public interface PhysObject extends Container, Attachable2 {
}
