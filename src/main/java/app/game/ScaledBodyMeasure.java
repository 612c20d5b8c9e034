/*
 * A BodyMeasure whose scale is the inherited one times 1.1, so 2.0 becomes 2.2. Its apply step
 * sets the world's vertical gravity to zero when the level info's k flag is set.
 */
package app.game;

import com.solderio.LevelInfo;
import com.solderio.global.LevelScreen;

public final class ScaledBodyMeasure extends BodyMeasure {

    @Override
    public final void apply() {
        MainGameActivityHelper game = this.context.game;
        LevelScreen level = game.screen;
        LevelInfo levelInfo = level.levelInfo;
        if (levelInfo.k) {
            game.world.engine.space.gravity.y = 0.0;
        }
    }

    public ScaledBodyMeasure(MainGameActivityHelper owner) {
        super(owner);
    }

    @Override
    public final double scale() {
        return super.scale() * 1.1;
    }
}
