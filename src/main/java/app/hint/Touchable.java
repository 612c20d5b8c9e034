/*
 * Touch contract: tap on touch down, hitTest for a point, isActive for the press state and release
 * to finish the touch.
 */
package app.hint;

import com.solderio.global.VPos;

public interface Touchable {

    void tap();

    boolean hitTest(VPos vPos);

    boolean isActive();

    void release();
}
