/*
 * Supplies the session, the optional distance and the angle that PlacementFactory needs to place a
 * handle.
 */
package app.board;

import com.solderio.global.LevelSession;

public interface Renderable {
    LevelSession getGame();

    Double getScore();

    double getAngle();
}
