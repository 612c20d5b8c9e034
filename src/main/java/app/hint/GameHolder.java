/*
 * Gives access to the LevelSession an object belongs to.
 */
package app.hint;

import com.solderio.global.LevelSession;

public interface GameHolder {
    LevelSession getGame();
}
