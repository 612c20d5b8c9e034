/*
 * Five constants in declared order, so ordinals run from 0 for spring to 4 for nail.
 */
package app.game;

public enum PinType {
    spring,
    bracket,
    glue,
    thread,
    nail
}
