/*
 * A game-bound object that can report whether it is hidden.
 */
package app.hint;

public interface Interactive extends GameHolder {
    boolean isHidden();
}
