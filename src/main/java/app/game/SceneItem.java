/*
 * Pairs a library payload with the ViewTransform BoardView draws it through; visible starts true,
 * and draw skips an item whose flag is false.
 */
package app.game;

import com.solderio.global.ViewTransform;

public final class SceneItem {
    public final Payload payload;
    public final ViewTransform transform;
    public boolean visible;

    public SceneItem(Payload payload, ViewTransform viewTransform) {
        this.payload = payload;
        this.transform = viewTransform;
        this.visible = true;
    }
}
