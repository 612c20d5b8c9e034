/*
 * Fill colour of an animated item: red while the game is in its time window and the item is
 * visible, a dim colour while pressed, and otherwise the fill colour faded in by getAlphaValue.
 */
package app.hint;

import com.solderio.global.GraphicsUtils;

public abstract class ColoredItem extends AnimatedItem {
    public int getColor() {
        if (isHighlighted()) {
            return GraphicsUtils.RED;
        } else {
            return this.isActive() ? MenuUtils.dimColor : GraphicsUtils.withAlpha(MenuUtils.fillColor, this.getAlphaValue());
        }
    }

    public boolean isHighlighted() {
        return this.getGame().isInTimeWindow() && this.isVisible();
    }
}
