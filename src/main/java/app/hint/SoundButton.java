/*
 * A HUD button that turns game sound on and off, drawing the sound icon with a cross over it while
 * sound is off. CoreUtils works out its position, bounds and size from the values this node
 * reports. Because isInteractive is false, releasing it leaves the HUD items and controls in
 * place. On release, runAction passes update through SupportUtils.checkAndRun. update flips the
 * sound engine, starts or stops music and saves the choice; when sound has just come on for an
 * enabled button and the first track file is missing, it also starts the music setup.
 */
package app.hint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.game.AdRegistry;
import app.game.LevelHelper;
import app.game.MainGameActivityHelper;
import app.game.MusicPlayer;
import app.game.SetupCheckAction;
import app.game.SoundManager;
import app.imagecache.LevelMapRenderer;
import app.util.SupportUtils;
import app.util2.CoreUtils;
import app.game.SuccessForwarder;
import app.game.ValueCallback;
import com.google.firebase.database.FirebaseDatabase;

import com.solderio.MusicService;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public class SoundButton extends AnimatedItem implements Interactive, SizedNode {
    public final LevelSession game;
    public final float size;
    public final float scale;
    public final boolean enabled;
    public final Bitmap icon;

    public SoundButton(LevelSession game, float size, float scale, boolean enabled, boolean greyscale) {
        this.game = game;
        this.size = size;
        this.scale = scale;
        this.enabled = enabled;
        Bitmap icon = game.host.loadBitmap(IconResource.SOUND, false);
        // Only with greyscale set and a compact layout is the icon passed through
        // GraphicsUtils.replaceColor with the two given colours; otherwise the loaded bitmap is
        // used as is.
        if (greyscale && LevelMapRenderer.isCompactLayout()) {
            Paint p = GraphicsUtils.sharedPaint;
            icon = GraphicsUtils.replaceColor(icon, Color.rgb(184, 134, 11), Color.rgb(254, 204, 81));
        }
        this.icon = icon;
    }

    public final float getBaseScale() {
        return this.scale;
    }

    @Override
    public final LevelSession getGame() {
        return this.game;
    }

    /**
     * Returning false keeps AnimatedItem.release from clearing hudItems, the UI controls and the
     * progress value.
     */
    @Override
    public final boolean isInteractive() {
        return false;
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
    public final float getLeft() {
        return CoreUtils.scaledHeight(this);
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    /**
     * Reports the scale field; getScale is the one that reports size.
     */
    @Override
    public final float getHeight() {
        return getBaseScale();
    }

    @Override
    public final float getScale() {
        return this.size;
    }

    @Override
    public float getRelativeHeight() {
        // Grows with scale: a scale of 0.5 gives 0.03 + 0.15 = 0.18.
        return 0.03f + this.scale * 0.3f;
    }

    @Override
    public final void runAction(kotlin.jvm.functions.Function0 next) {
        SupportUtils.checkAndRun(this, next);
    }

    @Override
    public final float getAspectRatio() {
        return getBaseScale();
    }

    @Override
    public final void draw(Canvas canvas) {
        VPos coords = CoreUtils.getSize(this);
        Matrix m = GraphicsUtils.sharedMatrix;
        m.reset();
        GraphicsUtils.setTranslation(m, CoreUtils.getSize(this));
        float buttonSize = getSize();
        GraphicsUtils.scaleUniform(m, buttonSize, this.icon.getHeight());
        canvas.drawBitmap(this.icon, m, null);
        // This reads game.engine, which update flips, so the cross appears as soon as sound is
        // off.
        if (!game.engine.enabled) {
            ButtonFactory.drawCross(canvas, coords, getSize());
        }
    }

    @Override
    public final boolean hitTest(VPos vPos) {
        return CoreUtils.containsPoint(this, vPos);
    }

    @Override
    public final void update() {
        SoundManager engine = game.engine;
        // The flip comes first, so every step below sees the new state.
        engine.enabled = !engine.enabled;
        if (engine.enabled) {
            game.startMusic();
        } else {
            // Turning sound off stops the music service, disables music on the game store's engine
            // and flushes pending sound.
            game.host.activity.stopService(new Intent(game.host.activity, MusicService.class));
            game.host.gameStore.engine.setMusicEnabled(false);
            engine.flushPendingSound();
        }
        // The inverse is stored, so the saved flag is true when sound is now off.
        game.host.getAppData().setDisabledSound(!engine.enabled);
        LevelSession store = game.host.gameStore;
        // While the store's engine is off, the shared loaded ads list is cleared.
        if (!store.engine.enabled) {
            MainGameActivityHelper storeHost = store.host;
            ArrayList ads = AdRegistry.loadedAds;
            ads.clear();
            ads.size();
        }
        Object result;
        try {
            ArrayList ads = AdRegistry.loadedAds;
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        ResultKt.throwOnFailure(result);
        // Runs only when sound is now on, the button was built enabled and the first track file is
        // absent. If LevelHelper is initialized, the music panel opens at once. Otherwise a read
        // of the "test" database reference is started, and its success listener chain leads to a
        // SetupCheckAction for the first HUD item, or for null when the HUD is empty.
        if (game.engine.enabled && this.enabled) {
            File trackFile = util.AppUtils.trackFile(game.host.activity, 1);
            if (!trackFile.exists()) {
                if (LevelHelper.initialized) {
                    MusicPlayer.setupPanel(this.game, true);
                } else {
                    AnimatedItem controlObj = (AnimatedItem) CollectionsKt.firstOrNull(this.game.hudItems);
                    SetupCheckAction listener = new SetupCheckAction(this.game, controlObj, true);
                    Task controlData = FirebaseDatabase.getInstance().getReference("test").get();
                    ValueCallback onLoaded = new ValueCallback(listener, 3);
                    controlData.addOnSuccessListener(new SuccessForwarder(onLoaded, 8));
                }
            }
        }
    }
}
