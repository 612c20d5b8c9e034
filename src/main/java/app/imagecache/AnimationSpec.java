/*
 * A SoundButton built with fixed settings for a given LevelSession, reporting a relative height of
 * 0.16.
 */
package app.imagecache;

import app.hint.SoundButton;

import com.solderio.global.LevelSession;

public final class AnimationSpec extends SoundButton {

    public final float factor;

    public AnimationSpec(LevelSession levelSession) {
        super(levelSession, 0.957F, 0.028F, false, true);
        this.factor = 0.16F;
    }

    @Override
    public final float getRelativeHeight() {
        return this.factor;
    }
}
