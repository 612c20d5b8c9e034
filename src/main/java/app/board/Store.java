/*
 * Touch handler contract: find a target at a point, then drag, release or cancel it with a state
 * object.
 */
package app.board;

import com.solderio.global.VPos;

public interface Store {
    void onDrag(VPos point, Object state);

    Object findTarget(VPos point);

    void onRelease(VPos point, Object state);

    void onCancel(Object state);
}
