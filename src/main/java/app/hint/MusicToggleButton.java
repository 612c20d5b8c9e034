/*
 * On-screen toggle that switches background music on and off and shows the current state. The icon
 * bitmap is loaded once in the constructor. draw places it at the node's position with a shared
 * matrix and crosses it out while the sound manager reports music off. update reads the same
 * musicEnabled flag to decide which way to switch, so that flag drives both the picture and the
 * next toggle. Layout sizes come from ratio, size and CoreUtils helpers.
 */
package app.hint;

import kotlin.jvm.functions.Function0;
import app.game.MainGameActivityHelper;
import app.game.SoundManager;
import app.util.SupportUtils;
import app.util2.CoreUtils;
import com.solderio.MusicService;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

public final class MusicToggleButton extends AnimatedItem implements Interactive, SizedNode {
    public final Bitmap icon;
    public final LevelSession host;
    /**
     * Fixed base size returned by baseSize, getAspectRatio and getHeight. getRelativeHeight
     * derives 0.03 * 0.3 + 0.03 = 0.039 from it.
     */
    public final float ratio;
    public final float size;

    public MusicToggleButton(LevelSession levelSession, float size) {
        this.host = levelSession;
        this.size = size;
        this.ratio = 0.03f;
        MainGameActivityHelper mainGameActivityHelper = levelSession.host;
        IconResource.Companion.getClass();
        this.icon = mainGameActivityHelper.loadBitmap(IconResource.MUSIC, false);
    }

    @Override
    public final void runAction(Function0 runnable) {
        SupportUtils.checkAndRun(this, runnable);
    }

    public final float baseSize() {
        return this.ratio;
    }

    @Override
    public final VPos getPosition() {
        return CoreUtils.getSize(this);
    }

    @Override
    public final RectF getBounds() {
        return CoreUtils.getBounds(this);
    }

    @Override
    public final float getSize() {
        return CoreUtils.scaledPadding(this);
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final float getScale() {
        return this.size;
    }

    @Override
    public final void draw(Canvas canvas) {
        VPos vPos = CoreUtils.getSize(this);
        float scaledPadding = CoreUtils.scaledPadding(this);
        // The shared matrix is reset so no earlier transform carries over. It is then translated
        // to the position and scaled using the padding size and the bitmap height.
        Matrix matrix = GraphicsUtils.sharedMatrix;
        matrix.reset();
        GraphicsUtils.setTranslation(matrix, CoreUtils.getSize(this));
        GraphicsUtils.scaleUniform(matrix, scaledPadding, this.icon.getHeight());
        canvas.drawBitmap(this.icon, matrix, null);
        MainGameActivityHelper mainGameActivityHelper = this.host.host;
        SoundManager soundManager = mainGameActivityHelper.activityHelper;
        if (soundManager.musicEnabled) {
            return;
        }
        // crossed out while music is off
        float scaledPadding2 = CoreUtils.scaledPadding(this);
        ButtonFactory.drawCross(canvas, vPos, scaledPadding2);
    }

    @Override
    public final LevelSession getGame() {
        return this.host;
    }

    @Override
    public final float getLeft() {
        return CoreUtils.scaledHeight(this);
    }

    @Override
    public final float getRelativeHeight() {
        return (this.ratio * 0.3f) + 0.03f;
    }

    @Override
    public final float getAspectRatio() {
        return baseSize();
    }

    @Override
    public final float getHeight() {
        return baseSize();
    }

    @Override
    public final boolean hitTest(VPos touchPos) {
        return CoreUtils.containsPoint(this, touchPos);
    }

    @Override
    public final void update() {
        MainGameActivityHelper mainGameActivityHelper = this.host.host;
        SoundManager soundManager = mainGameActivityHelper.activityHelper;

        // Turning music off stops the music service through an Intent, switches it off on the
        // gameStore session's engine, and then clears the manager flag.
        if (soundManager.musicEnabled) {
            Context context = mainGameActivityHelper.activity;
            Intent intent = new Intent(context, MusicService.class);
            context.stopService(intent);
            LevelSession levelSession = mainGameActivityHelper.gameStore;
            levelSession.engine.setMusicEnabled(false);
            soundManager.setMusicEnabled2(false);
        } else {
            // Turning music on starts it through the activity helper first, and only then sets the
            // manager flag.
            mainGameActivityHelper.startMusic();

            soundManager.setMusicEnabled2(true);
        }
    }

    public final boolean isDraggable() {
        return false;
    }
}
