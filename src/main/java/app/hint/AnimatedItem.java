/*
 * Base for HUD items that fade and grow in from their creation time and respond to press and
 * release. tap marks the item pressed and plays the win sound unless isFinished holds. release,
 * only when isActive holds, plays the click sound, clears pressed and saves the game's hudItems
 * into items. For interactive items it then empties the HUD, the controls and the progress value.
 * Finally runAction hands update to the subclass; isAnimating, isInteractive, isFinished,
 * isVisible and runAction are hooks for subclasses to override.
 */
package app.hint;

import app.game.SoundManager;

import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public abstract class AnimatedItem extends PressableBase implements GameHolder, CanvasDrawable {
    public final long createdAt = System.currentTimeMillis();
    public List items;

    public boolean isAnimating() {
        return true;
    }

    public boolean isInteractive() {
        return true;
    }

    public boolean isFinished() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public void runAction(Function0 next) {
        next.invoke();
    }

    @Override
    public final void tap() {
        if (!isFinished()) {
            setPressed(true);
            SoundManager soundManager = this.getGame().host.activityHelper;
            soundManager.playSound(soundManager.winSoundId, 0.1f);
        }
    }

    @Override
    public final void release() {
        if (isActive()) {
            SoundManager soundManager = this.getGame().host.activityHelper;
            soundManager.playSound(soundManager.clickSoundId, 0.1f);
            this.setPressed(false);
            // items keeps the HUD list as it was before the interactive branch empties it.
            this.items = getGame().hudItems;
            if (this.isInteractive()) {
                getGame().hudItems = CollectionsKt.emptyList();
                getGame().setUiControls(null);
                getGame().progressTracker.setValue(null);
            }
            this.runAction(() -> { this.update(); return Unit.INSTANCE; });
        }
    }

    public abstract void update();

    public final int getAlphaValue() {
        if (this.isAnimating()) {
            // Elapsed time wraps every 600000 ms, and alpha climbs from 0 to 255 over 700 ms, then
            // holds; 350 ms gives 350*255/700 = 127.
            long diff = (System.currentTimeMillis() - this.createdAt) % 600000;
            long result = diff * 255 / 700;
            if (result > 255) {
                result = 255;
            }
            return (int) result;
        }
        return 255;
    }

    public final float getProgressScale() {
        if (this.isAnimating()) {
            long diff = System.currentTimeMillis() - this.createdAt;
            // For the first 400 ms the scale is diff/300, so it passes 1.0 at 300 ms and hits the
            // 1.33 cap at 400 ms; after that it drops back to 1.0.
            if (diff <= 400) {
                float scale = diff / 300.0f;
                if (scale > 1.33f) {
                    return 1.33f;
                }
                return scale;
            }
        }
        return 1.0f;
    }
}
