/*
 * Holds the pressed flag for touch handling: tap sets it, isActive reports it, and subclasses
 * clear it through setPressed.
 */
package app.hint;

public abstract class PressableBase implements Touchable {
    public boolean pressed;

    @Override
    public void tap() {
        setPressed(true);
    }

    @Override
    public boolean isActive() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
