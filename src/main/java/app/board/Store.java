package app.board;

import com.solderio.global.ScreenPoint;

/**
 * Callbacks for one pointer gesture, each given screen coordinates.
 */
public interface Store {
    void onMove(ScreenPoint point, Object state);

    Object onStart(ScreenPoint point);

    void onEnd(ScreenPoint point, Object state);

    void onCancel(Object state);
}
